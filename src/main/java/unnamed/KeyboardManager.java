package unnamed;

import android.content.Context;

/**
 * Process-wide singleton, released when the activity is destroyed.
 */
public class KeyboardManager {

    private static KeyboardManager instance;

    private final Context context;

    private KeyboardManager(Context context) {
        // Keeps the application context, so the singleton does not hold the calling activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context counts; later calls return the existing instance.
     */
    public static synchronized KeyboardManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeyboardManager(context);
        }
        return instance;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
