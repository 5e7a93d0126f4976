/*
 * Keeps one shared handler holding the context it was first created with; release() drops both, so
 * the next getInstance() builds a new one with the caller's context.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * Vibration requests of the page.
 */
public class VibrationHandler {

    private static VibrationHandler instance;

    private Context context;

    private VibrationHandler(Context context) {
        this.context = context;
    }

    public static VibrationHandler getInstance(Context context) {
        if (instance == null) {
            instance = new VibrationHandler(context);
        }
        return instance;
    }

    public void release() {
        instance = null;
        context = null;
    }
}
