/*
 * Static helpers that set a view's accessibility delegate or string tag; the private constructor
 * keeps it from being instantiated.
 */
package unnamed;

import android.view.View;

public class ViewHelper {

    private ViewHelper() {
    }

    public static void applyDelegate(View view, View.AccessibilityDelegate delegate) {
        view.setAccessibilityDelegate(delegate);
    }

    public static void applyViewTag(View view, String tag) {
        view.setTag(tag);
    }
}
