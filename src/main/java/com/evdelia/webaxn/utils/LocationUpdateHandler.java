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
 * settings first (request 3001). With "track=true" each new fix does so (settings: request 3003)
 * until the request is stopped (a cancelled request 1511).
 */
public class LocationUpdateHandler extends PageJob {

    // the id the pending location action's request is registered under
    private static final long REQUEST_ID = 1511;

    /**
     * One handler for the whole app; it lives until release clears this field.
     */
    private static LocationUpdateHandler instance;

    private LocationUpdateHandler(Context context) {
        super(context);
    }

    /**
     * The context passed on the first call is kept until release; contexts passed on later calls
     * are ignored.
     */
    public static LocationUpdateHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUpdateHandler(context);
        }
        return instance;
    }

    @Override
    protected void start(String name) {
        // Without fine location permission the permission is asked for with request code 4 and the
        // action stops here. The user has to run it again.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION, 4)) {
            return;
        }
        // Only the exact string "true" turns tracking on. A missing or different value means a
        // single fix.
        boolean track = "true".equals(params.get("track"));
        if (isLocationEnabled()) {
            startUpdates(track);
        } else {
            // The request code tells the settings result which mode to resume: 3003 for tracking,
            // 3001 for a single fix.
            startForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), track ? 3003 : 3001);
        }
    }

    /**
     * Starts listening for the pending action's fix (each fix when tracking), in place of an
     * earlier request still waiting.
     */
    public void startUpdates(boolean track) {
        LocationRequestRegistry registry = LocationRequestRegistry.getInstance(context);
        // Only one request is kept under REQUEST_ID. An earlier one is cancelled and dropped
        // first, so its callback no longer writes into a target.
        stop(registry);
        LocationRequest request = new LocationRequest(context, track, location -> {
            // A single fix unregisters itself before the follow-up runs. A tracking request stays
            // registered until stop replaces or releases it.
            if (!track) {
                registry.remove(REQUEST_ID);
            }
            // For example, latitude 52.52 and longitude 13.405 give "52.52,13.405".
            putValue(target(), location.getLatitude() + "," + location.getLongitude());
            runAction(params.get("action"), component);
        });
        // The request is registered before it starts, so a fix delivered at once already finds the
        // entry to remove.
        registry.put(REQUEST_ID, request);
        request.start();
    }

    /**
     * The user left the location settings without an OK (the settings screen never gives one):
     * the fix starts if location is on now, else the action is dropped.
     */
    public void onResolutionDenied(boolean track) {
        if (isLocationEnabled()) {
            startUpdates(track);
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
        // After release, the next getInstance builds a new handler with the context given then.
        instance = null;
    }
}
