// Stand-in for com.theartofdev.edmodo.cropper.CropImage of android-image-cropper, which no registry
// serves: only the members this app calls. The crop screen's result intent carries the cropped
// image's Uri under EXTRA_RESULT.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    public static class ActivityResult extends CropImageView.CropResult {
        public ActivityResult(Uri uri) {
            super(uri);
        }
    }
}
