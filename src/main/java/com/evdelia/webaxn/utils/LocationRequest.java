package com.evdelia.webaxn.utils;

/**
 * One location request of the page, kept in LocationRequestRegistry by its action id.
 */
public class LocationRequest {

    public void stop() {
        // Location updates come with the location feature.
    }

    public void cancel() {
        // Location updates come with the location feature.
    }
}
