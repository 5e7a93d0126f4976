package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the pages keep in memory while the app runs.
 */
public class PageStore {

    private static PageStore instance;
    private final Map<String, String> values = new HashMap<>();

    /**
     * Synchronized so two threads asking at the same time cannot create two stores.
     */
    public static synchronized PageStore getInstance(Context context) {
        if (instance == null) {
            instance = new PageStore();
        }
        return instance;
    }

    /**
     * Returns null when no value is kept under that key.
     */
    public String getValue(String key) {
        return values.get(key);
    }
}
