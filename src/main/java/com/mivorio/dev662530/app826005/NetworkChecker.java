package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state queries that take no Context. MivorioApplication hands over the application
 * Context at start; before that, or without a ConnectivityManager, no network is reported.
 */
public final class NetworkChecker {
    private static volatile Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when a network exists and is usable, even if it is still connecting.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * True when a network is connected and data can flow.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
