/*
 * A process-wide, in-memory map from resource name to bitmap, shared through one lazily created
 * instance. get and put lock on that instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Background bitmaps of text-image rows, keyed by resource name.
 */
public class ImageCache {

    private static ImageCache instance;

    private final Map<String, Bitmap> images = new HashMap<>();

    private ImageCache() {
    }

    /**
     * The context is not used. The first call creates the instance, and every later call returns
     * it.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public synchronized Bitmap get(String key) {
        return images.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        images.put(key, bitmap);
    }
}
