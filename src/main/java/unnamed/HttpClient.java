package unnamed;

/**
 * A client bound to one host.
 */
public class HttpClient {
    public final String host;

    public HttpClient(String host) {
        // The host is fixed when the client is built and cannot change.
        this.host = host;
    }
}
