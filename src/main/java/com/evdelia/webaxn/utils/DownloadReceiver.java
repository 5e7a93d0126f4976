package com.evdelia.webaxn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by WebAxnActivity for DownloadManager.ACTION_DOWNLOAD_COMPLETE.
 */
public class DownloadReceiver extends BroadcastReceiver {

    public DownloadReceiver() {
    }

    /**
     * Completion broadcasts are received and ignored; nothing on the page changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Completed downloads need no handling here yet.
    }
}
