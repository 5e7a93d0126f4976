/*
 * Loads a bitmap, either from CameraCaptureHandler or by decoding a file path, and shows it whole
 * with an OK button. On OK it cuts the largest centred square. The square goes back to
 * CameraCaptureHandler for camera input and to MediaLoader otherwise. The result intent carries no
 * data, so the caller must read the bitmap from that holder.
 */
package com.evdelia.webaxn.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.utils.CameraCaptureHandler;
import com.evdelia.webaxn.utils.MediaLoader;

/**
 * Crops an image to its centre square. Input: the camera bitmap held by CameraCaptureHandler
 * (extra "fromCamera") or a file (extra "imagepath"). On confirm the cropped bitmap is put back
 * where the caller reads it and the activity finishes with RESULT_OK.
 */
public class CropActivity extends Activity {
    private boolean fromCamera;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This one flag picks both where the bitmap comes from and where the cropped result goes.
        fromCamera = getIntent().getBooleanExtra("fromCamera", false);
        String imagePath = getIntent().getStringExtra("imagepath");
        // When both extras are present the camera bitmap wins and imagepath is ignored.
        if (fromCamera) {
            bitmap = CameraCaptureHandler.getInstance(this).getBitmap();
        } else if (imagePath != null) {
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        // Covers a missing path, a file that does not decode, and an empty camera holder alike: a
        // short toast is shown and the activity ends cancelled.
        if (bitmap == null) {
            Toast.makeText(this, R.string.crop_image, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ImageView imageView = new ImageView(this);
        // The whole uncropped image is shown; the square is only worked out on confirm.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> confirm());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private void confirm() {
        // The side is the shorter edge. For example, 4000x3000 gives size 3000, x offset
        // (4000-3000)/2 = 500 and y offset 0. An odd difference rounds down, so 1001x1000 starts
        // at x 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);
        if (fromCamera) {
            CameraCaptureHandler.getInstance(this).setBitmap(cropped);
        } else {
            MediaLoader.getInstance(this).setBitmap(cropped);
        }
        setResult(RESULT_OK);
        finish();
    }
}
