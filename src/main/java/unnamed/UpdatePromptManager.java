package unnamed;

import android.content.Context;

/**
 * Receives the outcome of the app-update prompt.
 */
public class UpdatePromptManager {

    private static UpdatePromptManager instance;

    private final Context context;

    private UpdatePromptManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UpdatePromptManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdatePromptManager(context);
        }
        return instance;
    }

    /** Called when the user backs out of the update flow; the app simply carries on. */
    public void onCancelled() {
    }
}
