package unnamed;

import android.content.Context;

/**
 * Process-wide singleton for queued downloads, released when the activity is destroyed.
 */
public class DownloadQueueManager {

    private static DownloadQueueManager instance;

    private final Context context;

    private DownloadQueueManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the activity that
        // was passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized DownloadQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadQueueManager(context);
        }
        return instance;
    }

    /** Called when the session restarts; nothing is queued through this class yet. */
    public void cancelAll() {
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
