// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection of firebase-perf, which no
// registry serves: instrument() hands the connection back unchanged, as the real one does when
// performance monitoring is off.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) throws IOException {
        // Never wraps, even with monitoring on.
        return connection;
    }
}
