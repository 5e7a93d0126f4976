package unnamed;

/**
 * Style of a row view: the id given to the view.
 */
public class ViewStyle {

    /**
     * Becomes the view's id through ViewUtils.setStyleId.
     */
    public int styleId;

    public int getStyleId() {
        return styleId;
    }
}
