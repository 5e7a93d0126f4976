/*
 * Keeps location requests in a process-wide map keyed by action id, one request per id, until they
 * are removed.
 */
package unnamed;

import android.content.Context;

import com.evdelia.webaxn.utils.LocationRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Location requests by the id of the action that started them.
 */
public class LocationRequestRegistry {

    private static LocationRequestRegistry instance;

    /**
     * Putting an existing id replaces its request. get returns null for an id never put or already
     * removed.
     */
    private final Map<Long, LocationRequest> requests = new HashMap<>();

    private LocationRequestRegistry() {
    }

    /**
     * The context is unused, and every caller shares the first instance.
     */
    public static synchronized LocationRequestRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new LocationRequestRegistry();
        }
        return instance;
    }

    public void put(long id, LocationRequest request) {
        requests.put(id, request);
    }

    public LocationRequest get(long id) {
        return requests.get(id);
    }

    public void remove(long id) {
        requests.remove(id);
    }
}
