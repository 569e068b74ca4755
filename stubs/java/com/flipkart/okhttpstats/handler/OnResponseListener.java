// Stand-in for the unserved com.flipkart.okhttpstats library: only the members the app calls.
package com.flipkart.okhttpstats.handler;

import android.net.NetworkInfo;

import com.flipkart.okhttpstats.model.RequestStats;

public interface OnResponseListener {
    void onResponseSuccess(NetworkInfo networkInfo, RequestStats requestStats);

    void onResponseError(NetworkInfo networkInfo, RequestStats requestStats, Exception e);
}
