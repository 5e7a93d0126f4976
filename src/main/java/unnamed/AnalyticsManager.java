/*
 * Process-wide holder for the FirebaseAnalytics instance; it keeps the application context, and
 * the analytics field stays null until setFirebaseAnalytics() is called.
 */
package unnamed;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the FirebaseAnalytics instance the activity hands over when analytics is enabled.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;

    private final Context context;
    private FirebaseAnalytics firebaseAnalytics;

    private AnalyticsManager(Context context) {
        // The application context outlives any activity passed in, so the singleton never pins
        // one.
        this.context = context.getApplicationContext();
    }

    public static synchronized AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context);
        }
        return instance;
    }

    public void setFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }
}
