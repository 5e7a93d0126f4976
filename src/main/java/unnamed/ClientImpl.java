package unnamed;

import android.os.Bundle;
import android.os.IInterface;

/**
 * A connected client: the remote service interface and the request data sent with each call.
 */
public class ClientImpl implements Api.Client {
    private final IInterface service;
    /**
     * Stored as given, not copied, so changes by the caller show in later calls.
     */
    private final Bundle requestBundle;

    public ClientImpl(IInterface service, Bundle requestBundle) {
        this.service = service;
        this.requestBundle = requestBundle;
    }

    public IInterface getService() {
        return service;
    }

    public Bundle getRequestBundle() {
        return requestBundle;
    }
}
