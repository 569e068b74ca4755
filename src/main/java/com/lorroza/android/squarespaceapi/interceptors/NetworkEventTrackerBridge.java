package com.lorroza.android.squarespaceapi.interceptors;

import org.json.JSONObject;

/**
 * Receives the stats of each finished API request, built by NetworkStatsEventTracker.
 */
public interface NetworkEventTrackerBridge {

    void onNetworkEvent(JSONObject networkEvent);
}
