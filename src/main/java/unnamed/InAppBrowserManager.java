package unnamed;

import android.content.Context;

/**
 * Process-wide singleton, released when the activity is destroyed.
 */
public class InAppBrowserManager {

    private static InAppBrowserManager instance;

    private final Context context;

    private InAppBrowserManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized InAppBrowserManager getInstance(Context context) {
        if (instance == null) {
            instance = new InAppBrowserManager(context);
        }
        return instance;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
