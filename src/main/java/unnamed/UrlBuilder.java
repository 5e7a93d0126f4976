/*
 * Keeps one host and creates a new HttpClient for it on every build call.
 */
package unnamed;

/**
 * Builds an HttpClient for one host.
 */
public class UrlBuilder {
    private final String host;

    private UrlBuilder(String host) {
        this.host = host;
    }

    public static UrlBuilder forHost(String host) {
        return new UrlBuilder(host);
    }

    public HttpClient build() {
        return new HttpClient(host);
    }
}
