package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote service that runs a request and reports its Status to the callback.
 */
public interface ServiceInterface extends IInterface {
    /**
     * The result arrives later through the callback, not as a return value.
     */
    void execute(ResultCallback callback, Bundle request) throws RemoteException;
}
