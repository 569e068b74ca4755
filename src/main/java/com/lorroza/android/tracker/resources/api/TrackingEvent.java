/*
 * Holds one immutable analytics event: when it happened, its name, and optional JSON data.
 */
package com.lorroza.android.tracker.resources.api;

import java.util.Date;

import org.json.JSONObject;

public class TrackingEvent {

    public final Date time;
    public final String value;
    /**
     * Null when the two-argument constructor is used; the client then sends a null data field.
     */
    public final JSONObject data;

    public TrackingEvent(Date time, String value) {
        this (time, value, null);
    }

    public TrackingEvent(Date time, String value, JSONObject data) {
        this.time = time;
        this.value = value;
        this.data =data;
    }
}
