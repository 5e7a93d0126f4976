package com.evdelia.webaxn.utils;

import android.content.Context;

import unnamed.Component;

/**
 * Receives media that came back from the caption screen (request 1503).
 */
public class CaptionMediaHandler {

    private static CaptionMediaHandler instance;

    private Context context;

    private CaptionMediaHandler(Context context) {
        this.context = context;
    }

    public static CaptionMediaHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionMediaHandler(context);
        }
        return instance;
    }

    public void onMediaCaptioned(Component component, String path, String caption) {
        // Handing the media to the page comes with the media feature.
    }

    public void release() {
        instance = null;
        context = null;
    }
}
