package unnamed;

import android.content.Context;

/**
 * Process-wide singleton, released when the activity is destroyed.
 */
public class BluetoothScanManager {

    private static BluetoothScanManager instance;

    private final Context context;

    private BluetoothScanManager(Context context) {
        // Keeps the application context, so the singleton never holds an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized BluetoothScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothScanManager(context);
        }
        return instance;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
