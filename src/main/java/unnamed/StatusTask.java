package unnamed;

import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * A pending API call: doExecute starts it on a client and the result arrives through setResult;
 * Play services' BasePendingResult holds the result, await() and the result callbacks.
 */
public abstract class StatusTask<R extends Result> extends BasePendingResult<R> {

    /**
     * The client is not kept; doExecute receives the client the call runs on.
     */
    protected StatusTask(GoogleApiClient client) {
        // Result callbacks are delivered on the main thread.
        super(new CallbackHandler<>(Looper.getMainLooper()));
    }

    @Override
    protected abstract R createFailedResult(Status status);

    protected abstract void doExecute(Api.Client client) throws RemoteException;
}
