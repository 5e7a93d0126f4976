/*
 * Base for binder proxies: subclasses get a request parcel stamped with the interface descriptor,
 * then send it with transactAndRead, which returns the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteServiceProxy implements IInterface {

  private final IBinder binder;
  private final String DESCRIPTOR;

  protected RemoteServiceProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    DESCRIPTOR = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }

  protected final Parcel obtainRequestParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(DESCRIPTOR);
    return parcel;
  }

  protected final Parcel transactAndRead(int code, Parcel req)
    throws RemoteException {
    Parcel res = Parcel.obtain();
    try {
      binder.transact(code, req, res, 0);
      // Rethrows any exception that the remote side wrote into the reply.
      res.readException();
      return res;
    } catch (RuntimeException e) {
      res.recycle();
      throw e;
    } finally {
      // The request is always recycled here; the reply is recycled only when a RuntimeException
      // escapes, so on success the caller owns it.
      req.recycle();
    }
  }
}
