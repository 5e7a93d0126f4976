package unnamed;

import android.content.Context;
import android.util.TypedValue;

/**
 * Build-time options of the app.
 */
public class AppConfig {

    /**
     * 0 runs the pages served by the server; other modes load a local project (ProjectLoader).
     */
    public static int launchMode = 0;
    /**
     * 1 turns Firebase analytics on.
     */
    public static int analyticsMode = 0;
    /**
     * Milliseconds: 2000 is two seconds.
     */
    public static long defaultSplashDelay = 2000L;
    public static boolean gprsMode = false;
    public static boolean lottieSplashEnabled = false;
    public static boolean showStartupMessage = true;
    public static boolean splashDelayEnabled = false;
    /**
     * ARGB: opaque black. Also the fallback colour of getThemeColor().
     */
    public static int statusBarColor = 0xFF000000;
    public static String updateUrl = null;
    /**
     * 0 turns usage tracing off.
     */
    public static int usageTraceMode = 0;
    public static String usageTraceName = "app_usage";

    /**
     * Returns the colorPrimary of the context's theme, or statusBarColor when the theme has none.
     */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs follows references; only a plain colour int is taken, anything else (a
        // drawable, a colour-state-list file) falls back.
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return statusBarColor;
    }
}
