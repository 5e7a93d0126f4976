/*
 * Parcelable creator that rebuilds a DataUpdateRequest from a SafeParcel-encoded Parcel by reading
 * tagged fields until the object's end offset.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataUpdateRequest;

public final class DataUpdateRequestCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Reads the object header and returns the offset where this object's fields end; the loop must
    // not read past it.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Fields absent from the parcel keep these defaults: zero for both longs and null for the data
    // set and binder.
    long firstLong = 0L;
    long secondLong = 0L;
    DataSet dataSet = null;
    IBinder iBinder = null;
    while (parcel.dataPosition() < end) {
      int fieldHeader = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(fieldHeader)) {
        case 1:
          firstLong = SafeParcelReader.readLong(parcel, fieldHeader);
          break;
        case 2:
          secondLong = SafeParcelReader.readLong(parcel, fieldHeader);
          break;
        case 3:
          dataSet = SafeParcelReader.createParcelable(parcel, fieldHeader, DataSet.CREATOR);
          break;
        case 4:
          iBinder = SafeParcelReader.readIBinder(parcel, fieldHeader);
          break;
        default:
          // Unknown field ids are skipped, so parcels carrying extra fields still decode.
          SafeParcelReader.skipUnknownField(parcel, fieldHeader);
          break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new DataUpdateRequest(firstLong, secondLong, dataSet, iBinder);
  }

  @Override
  public final Object[] newArray(int i) {
    return new DataUpdateRequest[i];
  }
}
