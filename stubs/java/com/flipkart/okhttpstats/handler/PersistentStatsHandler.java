// Stand-in for the unserved com.flipkart.okhttpstats library: only the members the app calls.
package com.flipkart.okhttpstats.handler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.flipkart.okhttpstats.model.RequestStats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells its listeners of each exchange, with the network the device is on. */
public class PersistentStatsHandler {
    private final ConnectivityManager connectivityManager;
    private final List<OnResponseListener> listeners = new CopyOnWriteArrayList<>();

    public PersistentStatsHandler(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void addListener(OnResponseListener listener) {
        listeners.add(listener);
    }

    public void onResponseReceived(RequestStats stats) {
        NetworkInfo info = activeNetwork();
        for (OnResponseListener listener : listeners) {
            listener.onResponseSuccess(info, stats);
        }
    }

    public void onHttpExchangeError(RequestStats stats, Exception e) {
        NetworkInfo info = activeNetwork();
        for (OnResponseListener listener : listeners) {
            listener.onResponseError(info, stats, e);
        }
    }

    private NetworkInfo activeNetwork() {
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }
}
