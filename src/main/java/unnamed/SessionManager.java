package unnamed;

import android.content.Context;

/**
 * The session requests are made in (its id is the one AppPreferences keeps).
 */
public class SessionManager {

    private static SessionManager instance;
    private final Context context;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            // The application context, so the singleton keeps no activity alive.
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    public Object getSession() {
        // Read from AppPreferences on each call, not cached here.
        return AppPreferences.getInstance(context).getSessionId();
    }
}
