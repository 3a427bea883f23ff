package com.ralrotra.gendaphool.fauz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The platform's connectivity state, for code that has no Context at hand; MainApplication hands
 * it the connectivity service before any component starts.
 */
final class NetworkUtils {

    private static ConnectivityManager connectivityManager;

    private NetworkUtils() {
    }

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * No active network, or one still connecting, counts as not connected.
     */
    static boolean isConnected() {
        // Throws NullPointerException if init has not run yet.
        final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
