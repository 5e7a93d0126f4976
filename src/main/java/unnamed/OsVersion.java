package unnamed;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

/**
 * The app's foreground/background timer: the instance the activity creates is the current one
 * until release(). getVersion() is the OS version sent with requests.
 */
public class OsVersion {

    /**
     * Set by the constructor and cleared by release(); null before the first instance and after
     * release.
     */
    private static OsVersion current;
    /**
     * elapsedRealtime() of the last onPause(), 0 while in the foreground.
     */
    private long pausedAt;

    public OsVersion(Context context) {
        current = this;
    }

    public static OsVersion getCurrent() {
        return current;
    }

    public static int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True when the device has a secure lock screen, which the app lock relies on.
     */
    public static boolean isSupported(Context context) {
        // isDeviceSecure() exists only from API 23 (M), so older devices always report no support.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    public static void release(Context context) {
        current = null;
    }

    public void onPause() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the
        // paused span stays right when the user changes the clock.
        pausedAt = SystemClock.elapsedRealtime();
    }

    public void onResume(Activity activity, int mode) {
        pausedAt = 0;
    }
}
