package com.evdelia.webaxn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;

/**
 * The camera jobs of a page: "camera?target=..&crop=true|croptype=1|2&source=1&keep=true&action=.."
 * takes a picture into a temporary file (request 1500; source=1: the camera app hands it back as
 * the result data instead; keep=true keeps the file), "crop?target=..&action=.." lets the crop
 * library take or pick a picture and crop it (request 203). WebAxnActivity applies the picture to
 * the target (ShareIntents.captureComponent), cropping it first through CropActivity (request 100,
 * which leaves the cropped bitmap here), and runs the follow-up action.
 */
public class CameraCaptureHandler extends PageJob {

    private static CameraCaptureHandler instance;

    private Bitmap bitmap;

    private CameraCaptureHandler(Context context) {
        super(context);
    }

    /**
     * The context given first is kept until release().
     */
    public static CameraCaptureHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CameraCaptureHandler(context);
        }
        return instance;
    }

    @Override
    protected void start(String name) {
        // Set before either branch, so the result handler finds the target for both crop and
        // camera.
        ShareIntents.captureComponent = target();
        if (name.equals("crop")) {
            MiscUtils.externalActivityRunning = true;
            CropImage.activity().start((Activity) context);
            return;
        }
        // Stops here while the camera permission is not granted. The crop branch above skips this
        // check.
        if (!granted(Manifest.permission.CAMERA, 2)) {
            return;
        }
        try {
            // A new cache file for every capture. If it cannot be created nothing starts, and
            // externalActivityRunning stays unset.
            ShareIntents.tempFile = File.createTempFile("capture", ".jpg", context.getCacheDir());
        } catch (IOException e) {
            return;
        }
        MiscUtils.externalActivityRunning = true;
        startForResult(ShareIntents.captureIntent(context, ShareIntents.tempFile), 1500);
    }

    /**
     * 0: the picture is at ShareIntents.captureUri; 1 (param "source=1"): the camera app hands it
     * back as the result data.
     */
    public int getSource() {
        // A missing or any other value gives 0.
        return "1".equals(params.get("source")) ? 1 : 0;
    }

    /**
     * The temporary file only holds the picture until it is decoded, unless param "keep=true".
     */
    public boolean isDeleteTempFile() {
        // Only the exact value "true" keeps the file.
        return !"true".equals(params.get("keep"));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void release() {
        // The next getInstance builds a fresh handler, and the held bitmap is dropped with this
        // one.
        instance = null;
        bitmap = null;
    }
}
