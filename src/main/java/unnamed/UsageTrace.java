package unnamed;

import android.os.SystemClock;
import android.util.Log;

/**
 * Times one span of app usage and logs its length when stopped. Mode 0 disables it.
 */
public class UsageTrace {

    private static final String TAG = "UsageTrace";

    private int mode;
    private String name;
    private String traceName;
    /**
     * -1 means not started; stop() then logs nothing.
     */
    private long startTime = -1;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void start(String name, String traceName) {
        this.name = name;
        this.traceName = traceName;
        // Elapsed realtime counts deep sleep and ignores wall-clock changes.
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (mode != 0 && startTime >= 0) {
            Log.d(TAG, name + " (" + traceName + "): " + (SystemClock.elapsedRealtime() - startTime) + " ms");
        }
        // Reset even when disabled, so a second stop() without start() logs nothing.
        startTime = -1;
    }
}
