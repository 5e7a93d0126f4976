/*
 * Keeps a single lazily created NotificationHandler that holds a Context; release drops both, so
 * the next getInstance call creates a fresh one.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * Local notifications for the page.
 */
public class NotificationHandler {

    private static NotificationHandler instance;

    private Context context;

    private NotificationHandler(Context context) {
        this.context = context;
    }

    public static NotificationHandler getInstance(Context context) {
        // Any context passed after the first is ignored until release.
        if (instance == null) {
            instance = new NotificationHandler(context);
        }
        return instance;
    }

    public void release() {
        instance = null;
        context = null;
    }
}
