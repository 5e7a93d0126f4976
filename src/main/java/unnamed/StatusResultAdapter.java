/*
 * Status task that, when run, calls the client's service with a callback bound to this task and
 * with the client's request bundle; a failure is reported as the bare Status.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class StatusResultAdapter
  extends StatusTask {

  StatusResultAdapter(GoogleApiClient googleApiClient) {
    super(googleApiClient);
  }


  @Override
  protected final Result createFailedResult(Status status) {
    return status;
  }

  @Override
  protected final void doExecute(Api.Client client) throws RemoteException {
    ((ServiceInterface) ((ClientImpl) client).getService())
      .execute(new ResultCallback(this), ((ClientImpl) client).getRequestBundle());
  }
}
