/*
 * Wraps a JSON description of a network call into a "network" event and forwards it to Tracker.
 * The siteId field becomes the event identifier, or an empty string if absent. Any failure, such
 * as a null argument, goes to Crashlytics instead of the caller.
 */
package com.lorroza.android.tracker;

import com.lorroza.android.tracker.model.Event;

import java.util.Date;

import org.json.JSONObject;

public class NetworkTracker {
    private static final String NETWORK_KEY = "network";
    private static final String SITE_ID_KEY = "siteId";

    public static void track(JSONObject networkEvent) {
        try {
            String siteId;
            if (networkEvent.has(SITE_ID_KEY)) {
                siteId = networkEvent.getString(SITE_ID_KEY);
            } else {
                siteId = "";
            }

            Event networkCall = new Event.Builder()
                    .name(NETWORK_KEY)
                    .identifier(siteId)
                    .timestamp(new Date())
                    .data(networkEvent)
                    .build();
            Tracker.track(networkCall);
        } catch (Exception e) {
            CrashlyticsHelper.logException(e);
        }
    }

}
