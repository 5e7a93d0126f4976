package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evdelia.webaxn.R;

/**
 * Holds a deep link that arrives while a page request is running (see Navigator), and hands it
 * back to the activity, as a new link intent, once that request has ended.
 */
public class DeepLinkManager {

    private static DeepLinkManager instance;
    private final Context context;
    private boolean busy;
    private String pendingLink;

    private DeepLinkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeepLinkManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeepLinkManager(context);
        }
        return instance;
    }

    public void release() {
        instance = null;
    }

    /**
     * True while a page request is running: a deep link then waits for it.
     */
    public boolean isPending() {
        return busy;
    }

    /**
     * Queues the link (without its scheme); a later one replaces it.
     */
    public void handle(String deepLink) {
        pendingLink = deepLink;
    }

    /**
     * Told by the navigator when its requests start and when they have all ended; then the queued
     * link goes to the activity again.
     */
    void setBusy(boolean busy) {
        this.busy = busy;
        // Only a switch to not busy releases the link; becoming busy again keeps it queued.
        if (!busy && pendingLink != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.mainscheme) + "://" + pendingLink));
            // The intent is limited to this app's package, so only this app receives the link.
            intent.setPackage(context.getPackageName());
            // NEW_TASK is required because the start comes from the application context, not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Cleared before the start, so the link is handed back at most once, even if
            // startActivity throws.
            pendingLink = null;
            context.startActivity(intent);
        }
    }
}
