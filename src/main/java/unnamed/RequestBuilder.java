package unnamed;

import android.content.Context;

import com.evdelia.webaxn.utils.NetworkRequest;

/**
 * Builds the WBXML body of a request.
 */
public class RequestBuilder {

    private final NetworkRequest request;
    private final Object extra;
    private final Context context;

    public RequestBuilder(NetworkRequest request, Object extra, Context context) {
        this.request = request;
        this.extra = extra;
        this.context = context;
    }

    /**
     * Returns the body to send, or null when there is nothing to send (the caller then skips the
     * request).
     */
    public byte[] build(Object session) {
        return null;
    }
}
