/*
 * Holds the ConnectivityManager it is given and asks it for the active network on every call, so
 * each answer reflects the moment it is asked.
 */
package com.lorroza.android.commons.internal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device currently has a connected network.
 */
public class NetworkConnector {

    private final ConnectivityManager connectivityManager;

    public NetworkConnector(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
