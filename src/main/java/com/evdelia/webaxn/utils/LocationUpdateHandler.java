package com.evdelia.webaxn.utils;

import android.content.Context;

/**
 * Continuous location updates; WebAxnActivity reports the result of the location settings
 * resolution (requests 3001 and 3003) here.
 */
public class LocationUpdateHandler {

    private static LocationUpdateHandler instance;

    private Context context;

    private LocationUpdateHandler(Context context) {
        this.context = context;
    }

    public static LocationUpdateHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUpdateHandler(context);
        }
        return instance;
    }

    public void startUpdates(boolean flag) {
        // Location updates come with the location feature.
    }

    public void onResolutionDenied(boolean flag) {
        // Location updates come with the location feature.
    }

    public void release() {
        instance = null;
        context = null;
    }
}
