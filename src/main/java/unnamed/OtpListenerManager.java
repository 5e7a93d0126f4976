package unnamed;

import android.content.Context;

/**
 * Process-wide singleton, released when the activity is destroyed.
 */
public class OtpListenerManager {

    private static OtpListenerManager instance;

    private final Context context;

    private OtpListenerManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized OtpListenerManager getInstance(Context context) {
        if (instance == null) {
            instance = new OtpListenerManager(context);
        }
        return instance;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
