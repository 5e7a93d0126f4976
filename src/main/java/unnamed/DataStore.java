package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the pages keep on the device between runs.
 */
public class DataStore {

    private static DataStore instance;
    private final SharedPreferences values;

    private DataStore(Context context) {
        values = context.getSharedPreferences("webaxn_data", Context.MODE_PRIVATE);
    }

    public static synchronized DataStore getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the activity that asks first is not held.
            instance = new DataStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null when no value is stored under that key.
     */
    public String getValue(String key) {
        // A value stored under this key with another type makes getString throw
        // ClassCastException.
        return values.getString(key, null);
    }
}
