/*
 * Keeps one process-wide ScreenMetrics built from the application context, which copies density,
 * density dpi and pixel size out of the display metrics each time it is refreshed. The copied
 * values stay fixed until refresh() or update() runs again, and each refresh first moves the old
 * height into previousHeight, so a caller can compare heights across a change such as a rotation.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and density, read from the display metrics.
 */
public class DisplayMetricsHelper {

    /**
     * The screen values read by the last refresh(), plus the bar heights the activity measures.
     */
    public static class ScreenMetrics {

        private final Context context;
        private float density;
        private int densityDpi;
        private int width;
        private int height;
        /**
         * Zero after the first refresh(), since the constructor's refresh() moves the initial
         * height of 0 here.
         */
        private int previousHeight;
        private int statusBarHeight;
        private int actionBarHeight;

        /**
         * Refreshes at once, so the getters return real screen values as soon as the object
         * exists.
         */
        ScreenMetrics(Context context) {
            this.context = context;
            refresh();
        }

        public float getDensity() {
            return density;
        }

        public int getDensityDpi() {
            return densityDpi;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Returns the height before the last refresh().
         */
        public int getPreviousHeight() {
            return previousHeight;
        }

        public void setStatusBarHeight(int h) {
            statusBarHeight = h;
        }

        public void setActionBarHeight(int h) {
            actionBarHeight = h;
        }

        /**
         * True on tablets: the shorter side is at least 600dp.
         */
        public boolean isLargeScreen() {
            // The guard makes a density of 0 give false instead of dividing by zero. Example: 1200
            // by 1920 pixels at density 2 gives 1200 / 2 = 600dp, so true; at density 3 it is
            // 400dp, so false.
            return density > 0 && Math.min(width, height) / density >= 600;
        }

        public void update() {
            refresh();
        }

        public void refresh() {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Must run before height is overwritten, or the old height would be lost.
            previousHeight = height;
            density = metrics.density;
            densityDpi = metrics.densityDpi;
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
    }

    private static DisplayMetricsHelper instance;
    private final ScreenMetrics metrics;

    private DisplayMetricsHelper(Context context) {
        metrics = new ScreenMetrics(context);
    }

    public static synchronized DisplayMetricsHelper getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the static instance holds no activity.
            instance = new DisplayMetricsHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * getMetrics(), getDisplayInfo() and getScreenInfo() return the same object, so a refresh
     * through any path is seen by all three.
     */
    public ScreenMetrics getMetrics() {
        return metrics;
    }

    public ScreenMetrics getDisplayInfo() {
        return metrics;
    }

    public ScreenMetrics getScreenInfo() {
        return metrics;
    }

    public void refresh() {
        metrics.refresh();
    }
}
