package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a drawable resource or image bytes, subsampled to about the requested size.
 */
public class BitmapDecoder {

    /**
     * Decodes resource resId when fromResource is true, otherwise data. Returns null if the
     * source cannot be decoded.
     */
    public static Bitmap decode(Resources res, int reqWidth, int reqHeight, boolean fromResource, int resId,
                                byte[] data) {
        // Checked first, as the byte decode reads data.length.
        if (!fromResource && data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        decode(res, fromResource, resId, data, options);
        // If the bounds pass fails, outWidth and outHeight are -1, the sample stays 1 and the
        // second pass returns null.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return decode(res, fromResource, resId, data, options);
    }

    private static Bitmap decode(Resources res, boolean fromResource, int resId, byte[] data,
                                 BitmapFactory.Options options) {
        if (fromResource) {
            return BitmapFactory.decodeResource(res, resId, options);
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Largest power of two that keeps both sides at least the requested size. */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Zero or negative requests keep the full size.
        if (reqWidth > 0 && reqHeight > 0) {
            // E.g. 4000x3000 for 1000x1000: halving to 2000x1500 fits, 1000x750 does not, so 2.
            while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}
