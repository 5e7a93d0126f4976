/*
 * One process-wide map from string key to Bitmap; getInstance() ignores its context, and both
 * accessors synchronize on the instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Decoded bitmaps shared across widgets, keyed by resource name or image key.
 */
public class BitmapCache {

    private static BitmapCache instance;

    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    private BitmapCache() {
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Null when nothing was put under the key; put() under an existing key replaces the bitmap.
     */
    public synchronized Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }
}
