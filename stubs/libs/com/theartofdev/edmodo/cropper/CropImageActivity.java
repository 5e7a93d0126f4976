// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity of android-image-cropper, which no
// registry serves: the library's crop screen, started by CropImage.activity().start(activity), which
// gives no source Uri. It lets the user pick the picture, crops it to the largest centred square,
// writes that to the cache and returns its Uri under CropImage.EXTRA_RESULT; backed out, the result
// is RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Bitmap picture = BitmapFactory.decodeStream(in);
                int side = Math.min(picture.getWidth(), picture.getHeight());
                File file = File.createTempFile("cropped", ".jpg", getCacheDir());
                try (OutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2,
                            side, side).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
            } catch (IOException | RuntimeException e) {
                // no picture picked: nothing is cropped
            }
        }
        // A failure ends as RESULT_CANCELED; the library returns result code 204 with the error.
        finish();
    }
}
