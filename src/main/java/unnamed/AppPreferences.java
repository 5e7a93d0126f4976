/*
 * Every typed getter goes through getString(), which consults the SharedPreferences before the
 * Properties that load() swaps in; intSetting, floatSetting and booleanSetting then parse the text
 * and fall back to the getter's default when the key is absent or, for numbers, unparseable.
 * Setters write only the SharedPreferences, through apply().
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

/**
 * The app's settings and stored state. Settings come from assets/settings.properties (see
 * load()); a value stored under the same key in the SharedPreferences overrides the file. State
 * the app keeps (splash delay, pause time, permission requests, flags) lives in the
 * SharedPreferences only.
 */
public class AppPreferences {

    private static AppPreferences instance;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * volatile so a settings object swapped in by load() on one thread is seen by readers on
     * others; it is replaced whole, never edited in place.
     */
    private volatile Properties settings = new Properties();

    private AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("webaxn_prefs", Context.MODE_PRIVATE);
        // Loading here means the settings are ready before getInstance() first returns.
        load();
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * (Re)reads assets/settings.properties. The system property "webaxn.serverurl" overrides its
     * serverurl.
     */
    public void load() {
        // A fresh Properties is filled and swapped in at the end, so a reload drops keys removed
        // from the file and readers never see a half-read file; if the file cannot be opened, only
        // the serverurl override, if set, survives.
        Properties loaded = new Properties();
        try (InputStream in = context.getAssets().open("settings.properties")) {
            // Read through a UTF-8 reader, since Properties.load(InputStream) would take the bytes
            // as ISO-8859-1.
            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // without the file every setting takes its default
        }
        String serverUrl = System.getProperty("webaxn.serverurl");
        if (serverUrl != null) {
            loaded.setProperty("serverurl", serverUrl);
        }
        settings = loaded;
    }

    /**
     * Returns the stored value, else the setting from the file, else null.
     */
    public String getString(String key) {
        // The file value is only the default passed in, so a "language" stored in the
        // SharedPreferences hides the file's "language".
        return prefs.getString(key, settings.getProperty(key));
    }

    public String getProperty(String key) {
        return getString(key);
    }

    /**
     * Parses the named setting as an int through intSetting, 0 when absent or unparseable.
     */
    public int getValue(String key) {
        return intSetting(key, 0);
    }

    /**
     * Returns null when there is no message under that key.
     */
    public String getLocalizedMessage(String key) {
        return getString(key);
    }

    public String getLanguage() {
        return getString("language");
    }

    /**
     * A random id made on first use and kept from then on.
     */
    public String getUniqueId() {
        // The id is kept under "uniqueid"; apply() writes to disk later but updates the in-memory
        // preferences at once, so later calls in this process return the same id.
        String id = prefs.getString("uniqueid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uniqueid", id).apply();
        }
        return id;
    }

    public String getDeviceToken() {
        // Empty string, not null, when none has been stored.
        return prefs.getString("devicetoken", "");
    }

    public String getSessionId() {
        return prefs.getString("sessionid", "");
    }

    public String getClientInfo() {
        return getClientVersion();
    }

    public String getClientVersion() {
        return getString("clientversion");
    }

    public boolean getConnectionSettings() {
        return useConnectionPool();
    }

    public boolean useConnectionPool() {
        // Pooling is on when unset; any stored text other than true (in any case) turns it off.
        return booleanSetting("connectionpool", true);
    }

    public int getEncryptionLevel() {
        return getEncryptionType();
    }

    /**
     * 0 sends request bodies unencrypted.
     */
    public int getEncryptionType() {
        return intSetting("encryptiontype", 0);
    }

    public int getKeyType() {
        return intSetting("keytype", 0);
    }

    public boolean isGzipEnabled() {
        return booleanSetting("gzip", false);
    }

    public int getBackgroundColor() {
        // 0xFFFFFFFF is opaque white, which as an int is -1.
        return intSetting("backgroundcolor", 0xFFFFFFFF);
    }

    public int getDefaultBackgroundColor() {
        return intSetting("defaultbackgroundcolor", 0xFFFFFFFF);
    }

    public int getBackgroundSyncState() {
        // Sync state is kept in the SharedPreferences only, 0 until stored.
        return prefs.getInt("backgroundsyncstate", 0);
    }

    public int getTextColor() {
        return intSetting("textcolor", 0xFF000000);
    }

    public int getDefaultTextColor() {
        return intSetting("defaulttextcolor", 0xFF000000);
    }

    public int getThemeTextColor() {
        return intSetting("themetextcolor", 0xFF000000);
    }

    /**
     * -1 when unset.
     */
    public int getVersionTextColor() {
        return intSetting("versiontextcolor", -1);
    }

    /**
     * "true" when getTextColor() applies to texts without a colour of their own.
     */
    public String getTextColorFlag() {
        return getString("textcolorflag");
    }

    /**
     * "true" when getThemeTextColor() applies to texts without a colour of their own.
     */
    public String getThemeColorFlag() {
        return getString("themecolorflag");
    }

    /**
     * -1 when unset.
     */
    public float getFontSize() {
        return floatSetting("fontsize", -1f);
    }

    public float getDefaultFontSize() {
        return floatSetting("defaultfontsize", 14f);
    }

    /**
     * -1 when unset.
     */
    public int getFontStyle() {
        return intSetting("fontstyle", -1);
    }

    public int getDefaultFontStyle() {
        return intSetting("defaultfontstyle", 0);
    }

    /**
     * -1 when unset.
     */
    public float getLetterSpacing() {
        return floatSetting("letterspacing", -1f);
    }

    public float getDefaultLetterSpacing() {
        return floatSetting("defaultletterspacing", 0f);
    }

    /**
     * -1 when unset.
     */
    public float getLineSpacing() {
        return floatSetting("linespacing", -1f);
    }

    public float getDefaultLineSpacing() {
        return floatSetting("defaultlinespacing", 0f);
    }

    public int getProgressBackgroundColor() {
        return intSetting("progressbackgroundcolor", 0);
    }

    public int getProgressColor() {
        return intSetting("progresscolor", 0);
    }

    /**
     * Negative when unset.
     */
    public int getSplashBackgroundColor() {
        return intSetting("splashbackgroundcolor", -1);
    }

    /**
     * -1 when unset.
     */
    public long getSplashDelay() {
        // Read from the SharedPreferences only, so the settings file cannot set it.
        return prefs.getLong("splashdelay", -1L);
    }

    public void setSplashDelay(long ms) {
        // apply() stores asynchronously; a read right after in this process already sees the new
        // value.
        prefs.edit().putLong("splashdelay", ms).apply();
    }

    public long getPauseTime() {
        return prefs.getLong("pausetime", 0L);
    }

    public void setPauseTime(long time) {
        prefs.edit().putLong("pausetime", time).apply();
    }

    public int getPermissionStatus(String permission) {
        return getPermissionRequestState(permission);
    }

    /**
     * -1 when the permission was never requested.
     */
    public int getPermissionRequestState(String permission) {
        // Example: "permission." + "android.permission.CAMERA" gives the key
        // "permission.android.permission.CAMERA".
        return prefs.getInt("permission." + permission, -1);
    }

    public void setPermissionRequestState(String permission, int state) {
        prefs.edit().putInt("permission." + permission, state).apply();
    }

    public boolean isResumeCheckSkipped() {
        return prefs.getBoolean("resumecheckskipped", false);
    }

    public void setResumeCheckSkipped(boolean skipped) {
        prefs.edit().putBoolean("resumecheckskipped", skipped).apply();
    }

    public void setCacheFlag(String flag) {
        prefs.edit().putString("cacheflag", flag).apply();
    }

    public void setSyncFlag(String flag) {
        prefs.edit().putString("syncflag", flag).apply();
    }

    public void setLaunchState(int state) {
        prefs.edit().putInt("launchstate", state).apply();
    }

    /**
     * Colours may be written as decimal, 0x.. or #.. values.
     */
    private int intSetting(String key, int defaultValue) {
        String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Long.decode takes decimal, 0x.., # and leading-zero octal, so "010" reads as 8.
            // Decoding as long and keeping the low 32 bits lets ARGB colours above
            // Integer.MAX_VALUE through: "#FF0000FF" is 4278190335, whose intValue is -16776961,
            // the same int as 0xFF0000FF.
            return Long.decode(value.trim()).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private float floatSetting(String key, float defaultValue) {
        String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Trimmed text such as "14.5" parses to 14.5f; text like "large" falls back to the
            // default.
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private boolean booleanSetting(String key, boolean defaultValue) {
        String value = getString(key);
        // Only "true" in any case gives true; any other stored text, such as "yes" or "1", gives
        // false rather than the default, which applies only when the key is absent.
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }
}
