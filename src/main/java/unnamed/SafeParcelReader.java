package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads SafeParcelable wire data through Play services' own reader.
 */
public final class SafeParcelReader {
    private SafeParcelReader() {
    }

    /**
     * Reads the object header and returns the position where the object ends.
     */
    public static int readHeader(Parcel p) {
        return com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(p);
    }

    public static int readFieldHeader(Parcel p) {
        return com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(p);
    }

    public static int getFieldId(int header) {
        return com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header);
    }

    public static long readLong(Parcel p, int header) {
        return com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readLong(p, header);
    }

    public static <T extends Parcelable> T readParcelable(Parcel p, int header, Parcelable.Creator<T> creator) {
        return com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createParcelable(p, header, creator);
    }

    public static IBinder readIBinder(Parcel p, int header) {
        return com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readIBinder(p, header);
    }

    public static void skipUnknownField(Parcel p, int header) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(p, header);
    }

    /**
     * Throws SafeParcelReader.ParseException unless the parcel is exactly at end.
     */
    public static void ensureEnd(Parcel p, int end) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(p, end);
    }
}
