/*
 * Holds one tracking event as epoch milliseconds, a name and optional JSON data, and turns it into
 * the JSON object used in batch bodies.
 */
package com.lorroza.android.squarespaceapi.tracking;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingEvent {

    public final long t;
    public final String event;
    public final JSONObject data;

    public TrackingEvent(Date t, String event) {
        this(t, event, null);
    }

    public TrackingEvent(Date t, String event, JSONObject data) {
        // A null date stamps the event with the current time at construction.
        this.t = t == null ? new Date().getTime() : t.getTime();
        this.event = event;
        this.data = data;
    }

    public static JSONObject toJSONObject(TrackingEvent trackingEvent) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("t", trackingEvent.t);
        jsonObject.put("event", trackingEvent.event);
        // Data is nested as a string, not an object, and the key is left out entirely when null.
        if (trackingEvent.data != null) {
            jsonObject.put("data", trackingEvent.data.toString());
        }
        return jsonObject;
    }
}
