package unnamed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each started intent through onHandleWork on one background thread, in order, and stops
 * the service once the last queued intent has been handled.
 */
public abstract class WorkIntentService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public WorkIntentService() {
    }

    /** The job id is not used: every call simply starts the service with the given intent. */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setClass(context, cls));
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(() -> {
            onHandleWork(intent);
            // only stops when startId is the latest start request
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
