// Stand-in for com.theartofdev.edmodo.cropper.CropImage of android-image-cropper, which no registry
// serves: only the members this app calls. activity().start(activity) starts the library's crop
// screen (CropImageActivity, declared by the library's own manifest; here its stand-in) for
// request 203; with no source Uri that screen lets the user take or pick the picture first. Its
// result intent carries the cropped image's Uri under EXTRA_RESULT.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static ActivityResult getActivityResult(Intent data) {
        // Reads a bare Uri under EXTRA_RESULT; the library stores a whole ActivityResult there.
        return data == null ? null : new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    public static final class ActivityBuilder {

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent().setClassName(activity,
                    "com.theartofdev.edmodo.cropper.CropImageActivity"), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult extends CropImageView.CropResult {
        public ActivityResult(Uri uri) {
            super(uri);
        }
    }
}
