// Stand-in for Firebase Performance's URLConnection wrapper: returns the connection unchanged.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    /**
     * Returns the same object; Firebase Performance wraps it.
     */
    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
