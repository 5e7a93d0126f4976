package unnamed;

import android.content.Context;

/**
 * Receives a scanned code. No number field or action target is registered through this class,
 * so a scan ends up in setResult(..).
 */
public class ScanResultManager {

    private static ScanResultManager instance;

    private final Context context;
    private String result;

    private ScanResultManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScanResultManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScanResultManager(context);
        }
        return instance;
    }

    public boolean isNumberField() {
        return false;
    }

    public boolean isActionTarget() {
        return false;
    }

    public void setNumber(String number) {
        result = number;
    }

    public void runAction(String value) {
        result = value;
    }

    public void setResult(String value) {
        result = value;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        result = null;
        instance = null;
    }
}
