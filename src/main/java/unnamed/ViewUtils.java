package unnamed;

import android.view.View;

public class ViewUtils {

    private ViewUtils() {
    }

    /** Elevation in pixels. */
    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }

    public static void applyAccessibility(View view, View.AccessibilityDelegate delegate) {
        view.setAccessibilityDelegate(delegate);
    }

    /** The style id becomes the view's id. */
    public static void setStyleId(View view, int styleId) {
        view.setId(styleId);
    }
}
