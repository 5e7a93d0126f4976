/*
 * Static helpers for views: one sets the accessibility delegate, the other writes a style id into
 * the view's id.
 */
package unnamed;

import android.view.View;

public class ViewUtils {

    private ViewUtils() {
    }

    public static void applyAccessibility(View view, View.AccessibilityDelegate delegate) {
        view.setAccessibilityDelegate(delegate);
    }

    /** The style id becomes the view's id. */
    public static void setStyleId(View view, int styleId) {
        view.setId(styleId);
    }
}
