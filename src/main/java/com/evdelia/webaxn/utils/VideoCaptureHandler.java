package com.evdelia.webaxn.utils;

import android.content.Context;

import unnamed.Component;

/**
 * Receives a recorded video (request 1502) for the component that asked for it.
 */
public class VideoCaptureHandler {

    private static VideoCaptureHandler instance;

    private Context context;

    private VideoCaptureHandler(Context context) {
        this.context = context;
    }

    public static VideoCaptureHandler getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCaptureHandler(context);
        }
        return instance;
    }

    public void onVideoRecorded(Component component, String path) {
        // Handing the video to the page comes with the media feature.
    }

    public void release() {
        instance = null;
        context = null;
    }
}
