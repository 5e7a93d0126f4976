package unnamed;

/**
 * One option of an option group.
 */
public class OptionItem {

    /**
     * All fields are public and may be null; nothing here sets them.
     */
    public String id;
    public String label;
    public String text;
    public String value;
    public String code;
    public WidgetStyle style;
}
