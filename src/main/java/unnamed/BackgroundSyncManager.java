/*
 * Shared singleton, built from the application context, that records whether background sync is
 * running.
 */
package unnamed;

import android.content.Context;

/**
 * Tracks whether the background sync is running.
 */
public class BackgroundSyncManager {

    private static BackgroundSyncManager instance;

    private final Context context;
    private boolean running;

    private BackgroundSyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BackgroundSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundSyncManager(context);
        }
        return instance;
    }

    /**
     * Only writes the flag; being one process-wide instance, the value set by any caller is what
     * later callers of getInstance() find.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }
}
