package unnamed;

import android.content.Context;

/**
 * Process-wide singleton, released when the activity is destroyed.
 */
public class AudioPlayerManager {

    private static AudioPlayerManager instance;

    private final Context context;

    private AudioPlayerManager(Context context) {
        // Keeps the application context, so the singleton never holds an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized AudioPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayerManager(context);
        }
        return instance;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
