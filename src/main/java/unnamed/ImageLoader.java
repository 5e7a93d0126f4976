package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads image bytes from a content, file or android.resource URI. load(..) runs on the calling
 * thread and leaves its result in loadedData (null when the source could not be read).
 */
public class ImageLoader {

    public static byte[] loadedData;

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void load(String source) {
        // Cleared first, so a failed read leaves null rather than the previous image.
        loadedData = null;
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(source))) {
            // The resolver can return null for a URI, and then loadedData stays null.
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            loadedData = out.toByteArray();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
    }
}
