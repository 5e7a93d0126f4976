package unnamed;

/**
 * Padding set on a widget's text, in pixels.
 */
public class WidgetListener {

    public int left;
    public int top;
    public int right;
    public int bottom;
}
