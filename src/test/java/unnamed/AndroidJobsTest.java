/*
 * Exercises small Android helpers under Robolectric: preference-backed flags, a SafeParcel creator
 * for DataUpdateRequest, a status task completed through a service callback, a Binder proxy that
 * sends an interface token and rethrows exceptions from the reply, and a factory that calls its
 * supplier on each get. prefs calls Flag.init with the application before returning the named
 * SharedPreferences file, so each flag test reads the same storage the test writes.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ParseException;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidJobsTest {
    private static SharedPreferences prefs(String name) {
        Application app = RuntimeEnvironment.getApplication();
        Flag.init(app);
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    @Test
    public void flagsReadStoredValueElseDefault() {
        SharedPreferences m = prefs("com.google.android.gms.measurement");
        MeasurementSessionFlags flags = new MeasurementSessionFlags();
        assertTrue(flags.isEnabled());
        assertTrue(flags.isSupported());
        String key = "measurement.client.sessions.check_on_reset_and_enable2";
        // A String stored under the key is ignored; only the boolean false stored next turns the
        // flag off.
        m.edit().putString(key, "false").commit();
        assertTrue(flags.isEnabled());
        m.edit().putBoolean(key, false).commit();
        assertFalse(flags.isEnabled());
        assertTrue((Boolean) MeasurementSessionFlags.sessionCheckOnStartupFlag.get());

        // FeatureFlags reads false until feature_enabled is stored as true in the unnamed
        // preferences file.
        assertFalse(FeatureFlags.isFeatureEnabled());
        prefs("unnamed").edit().putBoolean("feature_enabled", true).commit();
        assertTrue(FeatureFlags.isFeatureEnabled());
        assertTrue(new FeatureFlags().getFlags().isEnabled());
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void dataUpdateRequestReadsFieldsAndSkipsUnknown() throws Exception {
        IBinder callback = new Binder();
        Parcel p = Parcel.obtain();
        // beginObjectHeader returns the header position, and finishObjectHeader fills in the size
        // of everything written after it.
        int start = SafeParcelWriter.beginObjectHeader(p);
        // Fields are written out of id order, with an unknown id 77 among them, so the creator
        // must dispatch by id and skip id 77 by its stored size.
        SafeParcelWriter.writeLong(p, 2, 9L);
        SafeParcelWriter.writeInt(p, 77, 3);
        SafeParcelWriter.writeLong(p, 1, 5L);
        SafeParcelWriter.writeParcelable(p, 3, new DataSet(), 0, false);
        SafeParcelWriter.writeIBinder(p, 4, callback, false);
        SafeParcelWriter.finishObjectHeader(p, start);
        p.setDataPosition(0);
        Object r = new DataUpdateRequestCreator().createFromParcel(p);
        // Id 1 gives startTimeMillis 5 and id 2 gives endTimeMillis 9, even though id 2 was
        // written first.
        assertEquals(5L, field(r, "startTimeMillis"));
        assertEquals(9L, field(r, "endTimeMillis"));
        assertNotNull(field(r, "dataSet"));
        assertSame(callback, field(r, "callback"));
        assertTrue(new DataUpdateRequestCreator().newArray(2) instanceof DataUpdateRequest[]);

        // A header promising more bytes than the parcel holds.
        Parcel shortParcel = Parcel.obtain();
        // Nothing follows these two ints, so reading must stop with a ParseException instead of
        // running past the end of the data.
        shortParcel.writeInt(0xFFFF0000 | 20293);
        shortParcel.writeInt(64);
        shortParcel.setDataPosition(0);
        assertThrows(ParseException.class, () -> new DataUpdateRequestCreator().createFromParcel(shortParcel));
    }

    /**
     * await blocks, so it runs on another thread. join waits up to 5 seconds, and if no result has
     * arrived by then the method returns null and the assertSame fails.
     */
    private static Result awaitOffMainThread(StatusTask<?> task) throws InterruptedException {
        Result[] got = new Result[1];
        Thread t = new Thread(() -> got[0] = task.await());
        t.start();
        t.join(5000);
        return got[0];
    }

    @Test
    public void statusResultAdapterReportsServiceStatus() throws Exception {
        Bundle request = new Bundle();
        Status done = new Status(CommonStatusCodes.SUCCESS_CACHE);
        ServiceInterface service = new ServiceInterface() {
            @Override
            public void execute(ResultCallback callback, Bundle req) {
                assertSame(request, req);
                // The fake service answers synchronously, so the task already holds its result
                // when doExecute returns.
                callback.onResult(done);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        StatusResultAdapter task = new StatusResultAdapter(null);
        task.doExecute(new ClientImpl(service, request));
        assertTrue(task.isReady());
        assertSame(done, awaitOffMainThread(task));

        StatusResultAdapter failed = new StatusResultAdapter(null);
        // forceFailureUnlessReady gives a task that has no result the supplied status, and await
        // then returns that status.
        failed.forceFailureUnlessReady(Status.RESULT_INTERNAL_ERROR);
        assertSame(Status.RESULT_INTERNAL_ERROR, awaitOffMainThread(failed));
    }

    @Test
    public void remoteServiceProxySendsTokenAndReadsReply() throws Exception {
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface fails unless the proxy wrote the same descriptor at the start
                // of the request.
                data.enforceInterface("svc.IRemote");
                if (code == 2) {
                    // The exception travels in the reply, and transactAndRead rethrows it on the
                    // caller's side with the same type and message.
                    reply.writeException(new IllegalStateException("refused"));
                } else {
                    reply.writeNoException();
                    // The reply is 21 doubled, which is 42.
                    reply.writeInt(data.readInt() * 2);
                }
                return true;
            }
        };
        // RemoteServiceProxy is subclassed anonymously with an empty body just to construct it.
        RemoteServiceProxy proxy = new RemoteServiceProxy(remote, "svc.IRemote") {
        };
        assertSame(remote, proxy.asBinder());
        // The request parcel already holds the interface token, so 21 is written after it.
        Parcel req = proxy.obtainRequestParcel();
        req.writeInt(21);
        Parcel reply = proxy.transactAndRead(1, req);
        assertEquals(42, reply.readInt());
        // The reply belongs to the caller, which recycles it.
        reply.recycle();
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> proxy.transactAndRead(2, proxy.obtainRequestParcel()));
        assertEquals("refused", e.getMessage());
    }

    @Test
    public void applicationFactoryReadsProviderOnEachGet() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationProviderFactory factory = ApplicationProviderFactory.create(() -> app);
        AppContextHolder first = factory.get();
        assertSame(app, first.application);
        // get calls the supplier each time and wraps the result in a new AppContextHolder.
        assertNotSame(first, factory.get());
    }
}
