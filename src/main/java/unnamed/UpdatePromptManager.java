package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evdelia.webaxn.utils.PageJob;

/**
 * "update?url=..&force=true": opens the app's store page (or the url) to update the app (request
 * 404). When the user comes back without updating from a forced update, the app closes.
 */
public class UpdatePromptManager extends PageJob {

    private static UpdatePromptManager instance;

    private UpdatePromptManager(Context context) {
        super(context);
    }

    /**
     * The activity passed last is the one that opens the store and closes on a refused update.
     */
    public static synchronized UpdatePromptManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdatePromptManager(context);
        }
        // Only an Activity replaces the stored context; a non-activity context passed later leaves
        // the last activity in place.
        if (context instanceof Activity) {
            instance.context = context;
        }
        return instance;
    }

    @Override
    protected void start(String name) {
        String url = params.get("url");
        // An empty url opens the store's details page for this app's package.
        startForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(!TextUtils.isEmpty(url) ? url
                : "market://details?id=" + context.getPackageName())), 404);
    }

    /** Called when the user backs out of the update. */
    public void onCancelled() {
        // Closes only when force is "true" in any case and the context is an activity; otherwise
        // backing out just returns.
        if ("true".equalsIgnoreCase(params.get("force")) && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public void release() {
        // The next getInstance() builds a fresh instance with no params.
        instance = null;
    }
}
