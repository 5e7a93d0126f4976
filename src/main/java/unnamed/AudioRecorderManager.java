package unnamed;

import android.content.Context;

/**
 * Process-wide singleton, released when the activity is destroyed.
 */
public class AudioRecorderManager {

    private static AudioRecorderManager instance;

    private final Context context;

    private AudioRecorderManager(Context context) {
        // Keeps the application context, so the singleton never holds an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized AudioRecorderManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecorderManager(context);
        }
        return instance;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
