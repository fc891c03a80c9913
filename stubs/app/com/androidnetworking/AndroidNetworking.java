/*
 * Stand-in for the Fast Android Networking library, which no registry here serves:
 * only the members that MainActivity calls, doing real HTTP through HttpURLConnection.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidNetworking {
    private static ExecutorService executor;

    private AndroidNetworking() {
    }

    public static void initialize(Context context) {
    }

    public static ANRequest post(String url) {
        return new ANRequest(url);
    }

    /** Runs the request off the main thread; a call after shutDown() starts a new worker. */
    public static synchronized void enqueue(Runnable request) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(request);
    }

    /** Takes no new requests on the current worker; those already queued still run. */
    public static synchronized void shutDown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
