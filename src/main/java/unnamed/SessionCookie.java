/*
 * Parses a session header into a key and a token, and keeps the latest pair in static fields for
 * the getters.
 */
package unnamed;

import android.content.Context;

/**
 * A session cookie from an "X-Cookie" header, whose value is "key=<session key>;token=<session
 * token>". The last cookie parsed is the current session.
 */
public class SessionCookie {

    /**
     * Overwritten by every parse, with null for a part the header lacks.
     */
    private static String sessionKey;
    private static String sessionToken;

    final String key;
    final String token;

    private SessionCookie(String key, String token) {
        this.key = key;
        this.token = token;
    }

    public static SessionCookie fromHeader(Context context, String header) {
        return parse(context, header);
    }

    public static SessionCookie parse(Context context, String header) {
        String key = null;
        String token = null;
        // Splits each ';' part at its first '=' and trims both sides, so "key= a;token=b=c" gives
        // key "a" and token "b=c"; parts without '=' or with other names are skipped, and a
        // repeated name keeps its last value.
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if (name.equals("key")) {
                key = value;
            } else if (name.equals("token")) {
                token = value;
            }
        }
        sessionKey = key;
        sessionToken = token;
        return new SessionCookie(key, token);
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static String getSessionToken() {
        return sessionToken;
    }
}
