/*
 * Builds a Request from a full URL and a parameter map.
 */
package unnamed;

import java.util.Map;

public class RequestFactory {

    public Request create(String fullUrl, Map<String,String> params)
    {
        return new Request(fullUrl, params);
    }

}
