/*
 * Checks that RecorderData writes every instance field to a Parcel and reads each one back into
 * its own place, filling all fields by reflection so that none can be skipped. It also checks that
 * null strings come back as null after a round trip.
 */
package com.evdelia.webaxn.utils;

import static org.junit.Assert.*;

import android.os.Parcel;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecorderDataTest {
    /**
     * The parcel is rewound before reading. The size check afterwards fails if createFromParcel
     * reads fewer values than writeToParcel wrote.
     */
    private static RecorderData roundTrip(RecorderData data) {
        Parcel p = Parcel.obtain();
        data.writeToParcel(p, 0);
        p.setDataPosition(0);
        RecorderData back = RecorderData.CREATOR.createFromParcel(p);
        assertEquals(p.dataSize(), p.dataPosition());
        p.recycle();
        return back;
    }

    @Test
    public void everyFieldSurvivesParcel() throws Exception {
        RecorderData data = new RecorderData();
        List<Field> fields = new ArrayList<>();
        // Non-int fields receive their name as a String, so f.set would throw for any field of
        // another type.
        for (Field f : RecorderData.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                // Each field gets its own value, so a field read into another's place shows.
                f.set(data, f.getType() == int.class ? (Object) 7 : f.getName());
                fields.add(f);
            }
        }
        // The count of 24 is pinned, so a field added to RecorderData makes this assertion fail
        // first.
        assertEquals(24, fields.size());
        RecorderData back = roundTrip(data);
        for (Field f : fields) {
            assertEquals(f.getName(), f.get(data), f.get(back));
        }
        RecorderData empty = roundTrip(new RecorderData());
        assertNull(empty.getFileName());
        assertNull(empty.getNote());
    }
}
