/*
 * Page job that, once camera permission is granted, starts the camera app's video capture and
 * later stores the recorded path and runs the page's follow-up action.
 */
package com.evdelia.webaxn.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import unnamed.Component;

/**
 * "video?target=..&action=..": records a video with the camera app (request 1502); its path goes
 * into the target and the follow-up action runs.
 */
public class VideoCaptureHandler extends PageJob {

    private static VideoCaptureHandler instance;

    private VideoCaptureHandler(Context context) {
        super(context);
    }

    public static VideoCaptureHandler getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCaptureHandler(context);
        }
        return instance;
    }

    @Override
    protected void start(String name) {
        // Returns without starting the camera when granted(...) reports the camera permission
        // missing.
        if (!granted(Manifest.permission.CAMERA, 2)) {
            return;
        }
        // Stored in the shared static field so the result handler can find the component to fill.
        ShareIntents.captureComponent = target();
        MiscUtils.externalActivityRunning = true;
        startForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 1502);
    }

    /**
     * The path goes into the component passed in, while the action runs against this job's own
     * component field.
     */
    public void onVideoRecorded(Component component, String path) {
        putValue(component, path);
        runAction(params.get("action"), this.component);
    }

    public void release() {
        instance = null;
    }
}
