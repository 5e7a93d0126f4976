package unnamed;

import android.view.View;

public class ViewStyler {

    private ViewStyler() {
    }

    /** Elevation in pixels. */
    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}
