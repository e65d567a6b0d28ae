/*
 * Stand-in for New Relic's HttpInstrumentation (monitoring wrapper), which no registry serves:
 * the connection is handed back as it is, with nothing measured.
 */
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class HttpInstrumentation {

    private HttpInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
