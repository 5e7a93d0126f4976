// Stand-in for com.google.android.gms.fitness.request.DataUpdateRequest of
// com.google.android.gms:play-services-fitness, which no registry serves. It holds only the
// members this app calls: the constructor used by unnamed.DataUpdateRequestCreator.
package com.google.android.gms.fitness.request;

import android.os.IBinder;

import com.google.android.gms.fitness.data.DataSet;

/**
 * Not Parcelable, unlike the library's class; the values are only held.
 */
public class DataUpdateRequest {
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final DataSet dataSet;
    private final IBinder callback;

    public DataUpdateRequest(long startTimeMillis, long endTimeMillis, DataSet dataSet, IBinder callback) {
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.dataSet = dataSet;
        this.callback = callback;
    }
}
