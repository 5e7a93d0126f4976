// Stand-in for com.theartofdev.edmodo.cropper.CropImageView of android-image-cropper, which no
// registry serves: only the result type this app reads.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/**
 * A plain class; the library's CropImageView is a FrameLayout.
 */
public class CropImageView {

    public static class CropResult {
        private final Uri uri;

        public CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
