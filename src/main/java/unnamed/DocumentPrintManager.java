package unnamed;

import android.content.Context;

/**
 * Process-wide singleton, released when the activity is destroyed.
 */
public class DocumentPrintManager {

    private static DocumentPrintManager instance;

    private final Context context;

    private DocumentPrintManager(Context context) {
        // Keeps the application context, so the singleton never holds on to the activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized DocumentPrintManager getInstance(Context context) {
        if (instance == null) {
            instance = new DocumentPrintManager(context);
        }
        return instance;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
