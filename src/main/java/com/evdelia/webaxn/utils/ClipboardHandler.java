/*
 * Process-wide single instance that keeps the Context it was first built with; later getInstance
 * calls ignore the context they pass in.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * Clipboard access for the page.
 */
public class ClipboardHandler {

    private static ClipboardHandler instance;

    private Context context;

    private ClipboardHandler(Context context) {
        this.context = context;
    }

    public static ClipboardHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ClipboardHandler(context);
        }
        return instance;
    }

    /**
     * Both the instance and its context are cleared, so the next getInstance builds a new one with
     * that caller's context.
     */
    public void release() {
        instance = null;
        context = null;
    }
}
