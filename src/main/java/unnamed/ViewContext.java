package unnamed;

/**
 * Size of the area a view is laid out in, in pixels.
 */
public class ViewContext {

    /**
     * Both default to 0 until the caller sets them.
     */
    public int width;
    public int height;
}
