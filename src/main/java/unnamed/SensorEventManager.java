package unnamed;

import android.content.Context;

/**
 * Process-wide singleton, released when the activity is destroyed.
 */
public class SensorEventManager {

    private static SensorEventManager instance;

    private final Context context;

    private SensorEventManager(Context context) {
        // Keeps the application context, so the singleton holds no activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized SensorEventManager getInstance(Context context) {
        if (instance == null) {
            instance = new SensorEventManager(context);
        }
        return instance;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        // Clears only the static reference; holders of this instance keep it.
        instance = null;
    }
}
