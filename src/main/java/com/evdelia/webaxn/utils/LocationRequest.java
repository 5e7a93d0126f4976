package com.evdelia.webaxn.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * One location fix a page waits for: listens to the device's location until the first fix, which
 * goes to the listener given; a tracking request gives each fix until it is stopped.
 */
public class LocationRequest implements LocationListener {

    public interface Listener {
        void onLocation(Location location);
    }

    private final LocationManager manager;
    private final Listener listener;
    private final boolean track;
    private boolean finished;

    public LocationRequest(Context context, boolean track, Listener listener) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.track = track;
        this.listener = listener;
    }

    /**
     * Listens to each enabled provider (the caller holds the location permission). A tracking
     * request leaves out the passive one, which repeats the other providers' fixes.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        for (String provider : manager.getProviders(true)) {
            // A single request also listens to the passive provider. A tracking request skips it.
            if (!track || !provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                // Min time and distance 0, so every update is delivered. The main looper lets
                // start() be called from a thread without a looper.
                manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        manager.removeUpdates(this);
    }

    /**
     * A cancelled request delivers no fix, even one already on its way.
     */
    public void cancel() {
        // Only marks the request finished. Listening goes on until stop(), or until the next fix
        // for a single request.
        finished = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A single request stops listening on its first fix, even when cancelled.
        if (!track) {
            stop();
        }
        if (!finished) {
            // After one delivery a single request is finished, so a fix already queued from
            // another provider is dropped. Tracking requests stay open.
            finished = !track;
            listener.onLocation(location);
        }
    }

    // abstract before API 30
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
    }
}
