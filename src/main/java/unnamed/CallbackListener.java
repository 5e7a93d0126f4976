/*
 * Callback contract for receiving data bundles and integer status changes.
 */
package unnamed;

import android.os.Bundle;

public interface CallbackListener {

    public void onDataReceived(Bundle dataBundle);

    public void onStatusChanged(int status);
}
