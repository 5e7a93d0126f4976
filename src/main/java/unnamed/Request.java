package unnamed;

import java.util.Map;

/**
 * A request: the full URL and its parameters.
 */
public class Request {
    public final String url;
    public final Map<String, String> params;

    public Request(String url, Map<String, String> params) {
        this.url = url;
        // The map is stored as given, so later changes by the caller show through.
        this.params = params;
    }
}
