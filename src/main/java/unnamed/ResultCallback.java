package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.IStatusCallback;

/**
 * Binder callback the remote service calls with the Status; it completes the task with it.
 */
public class ResultCallback extends IStatusCallback.Stub {
    private final StatusTask<Status> task;

    public ResultCallback(StatusTask<Status> task) {
        this.task = task;
    }

    @Override
    public void onResult(Status status) {
        // Runs on a binder thread; StatusTask's handler moves result callbacks to the main thread.
        task.setResult(status);
    }
}
