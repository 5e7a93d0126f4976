package unnamed;

import android.content.Context;

/**
 * Holds a deep link that arrives while an earlier one is still being handled.
 */
public class DeepLinkManager {

    private static DeepLinkManager instance;
    private String pendingLink;

    public static synchronized DeepLinkManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeepLinkManager();
        }
        return instance;
    }

    public void release() {
        instance = null;
    }

    public boolean isPending() {
        return pendingLink != null;
    }

    /**
     * Queues the link; a later one replaces it.
     */
    public void handle(String deepLink) {
        pendingLink = deepLink;
    }
}
