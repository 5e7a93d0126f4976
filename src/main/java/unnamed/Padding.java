package unnamed;

/**
 * Padding of a widget, in pixels.
 */
public class Padding {

    /**
     * No field is set here; all start at 0.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
}
