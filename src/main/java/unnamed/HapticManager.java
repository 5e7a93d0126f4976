package unnamed;

import android.content.Context;

/**
 * Process-wide singleton, released when the activity is destroyed.
 */
public class HapticManager {

    private static HapticManager instance;

    private final Context context;

    private HapticManager(Context context) {
        // Keeps the application context, so the singleton does not hold the calling activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context counts; later calls return the existing instance.
     */
    public static synchronized HapticManager getInstance(Context context) {
        if (instance == null) {
            instance = new HapticManager(context);
        }
        return instance;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
