package unnamed;

/**
 * One entry of a radio choice.
 */
public class ChoiceEntry {

    /**
     * Public fields, filled by name from page attributes by DocumentRenderer.
     */
    public String id;
    public String text;
    public String value;
}
