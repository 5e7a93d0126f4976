// Stand-in for com.google.android.gms.fitness.data.DataSet of com.google.android.gms:play-services-fitness,
// which no registry serves. It holds only the members this app calls: Parcelable with its CREATOR.
package com.google.android.gms.fitness.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Written in the SafeParcelable form. It has no fields of its own, so its form is the bare object
 * header; that keeps it non-empty, since SafeParcelReader reads an empty parcelable back as null.
 */
public final class DataSet extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DataSet> CREATOR = new Parcelable.Creator<DataSet>() {
        @Override
        public DataSet createFromParcel(Parcel in) {
            int end = SafeParcelReader.validateObjectHeader(in);
            // Fields written by a fuller DataSet are skipped.
            while (in.dataPosition() < end) {
                SafeParcelReader.skipUnknownField(in, SafeParcelReader.readHeader(in));
            }
            SafeParcelReader.ensureAtEnd(in, end);
            return new DataSet();
        }

        @Override
        public DataSet[] newArray(int size) {
            return new DataSet[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes no fields; the library's DataSet writes its data source and data points.
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
