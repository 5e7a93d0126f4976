package com.evdelia.webaxn.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

import unnamed.LocationRequestRegistry;

/**
 * "location?target=..&action=..": the device's location ("latitude,longitude") goes into the
 * target and the follow-up action runs. When location is off the user is sent to the location
 * settings first (request 3001).
 */
public class LocationUpdateHandler extends PageJob {

    // the id the pending location action's request is registered under
    private static final long REQUEST_ID = 1511;

    private static LocationUpdateHandler instance;

    private LocationUpdateHandler(Context context) {
        super(context);
    }

    public static LocationUpdateHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUpdateHandler(context);
        }
        return instance;
    }

    @Override
    protected void start(String name) {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION, 4)) {
            return;
        }
        if (isLocationEnabled()) {
            startUpdates(false);
        } else {
            startForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3001);
        }
    }

    /**
     * Starts listening for the pending action's fix, in place of an earlier one still waiting.
     */
    public void startUpdates(boolean flag) {
        LocationRequestRegistry registry = LocationRequestRegistry.getInstance(context);
        stop(registry);
        LocationRequest request = new LocationRequest(context, location -> {
            registry.remove(REQUEST_ID);
            putValue(target(), location.getLatitude() + "," + location.getLongitude());
            runAction(params.get("action"), component);
        });
        registry.put(REQUEST_ID, request);
        request.start();
    }

    /**
     * The user left the location settings without an OK (the settings screen never gives one):
     * the fix starts if location is on now, else the action is dropped.
     */
    public void onResolutionDenied(boolean flag) {
        if (isLocationEnabled()) {
            startUpdates(flag);
        }
    }

    private boolean isLocationEnabled() {
        return LocationManagerCompat.isLocationEnabled(
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    private static void stop(LocationRequestRegistry registry) {
        LocationRequest pending = registry.get(REQUEST_ID);
        if (pending != null) {
            pending.cancel();
            pending.stop();
            registry.remove(REQUEST_ID);
        }
    }

    public void release() {
        stop(LocationRequestRegistry.getInstance(context));
        instance = null;
    }
}
