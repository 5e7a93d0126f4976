package unnamed;

/**
 * One item of a choice field (switch, check button or chip).
 */
public class ChoiceItem {

    public String label;
    public String value;
    public String data;
    /**
     * Null unless the page gives a style child element.
     */
    public WidgetStyle style;
}
