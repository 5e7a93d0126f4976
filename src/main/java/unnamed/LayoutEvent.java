package unnamed;

/**
 * Sent to widgets when the layout bounds change (rotation, resize).
 */
public class LayoutEvent {
}
