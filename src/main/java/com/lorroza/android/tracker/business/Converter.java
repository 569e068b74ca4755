/*
 * Turns stored events into tracking-client events, one by one or as an ordered list, keeping each
 * event's timestamp and data and adding a fixed prefix to its name.
 */
package com.lorroza.android.tracker.business;

import com.lorroza.android.squarespaceapi.tracking.TrackingEvent;
import com.lorroza.android.tracker.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

class Converter {

    private static final String PREFIX = "mobile";
    private static final String INSTALLATION_ID = "installationId";

    private Converter() {}

    /**
     * The result keeps input order; an exception from any single event stops the whole conversion,
     * so no partial list is returned.
     */
    static List<TrackingEvent> toTrackingEvents(final List<Event> dbEvents) throws JSONException {
        final List<TrackingEvent> trackingEvents = new ArrayList<>();
        for (final Event dbEvent : dbEvents) {
            trackingEvents.add(toTrackingEvent(dbEvent));
        }
        return trackingEvents;
    }

    static TrackingEvent toTrackingEvent(final Event dbEvent) throws JSONException {
        final String name = buildUniqueEventName(dbEvent.getName());
        return new TrackingEvent(
                dbEvent.getTimestamp(),
                name,
                dbEvent.getData()
        );
    }

    /**
     * Joins the prefix and name with an underscore and lowercases the result, so "Screen_View"
     * becomes "mobile_screen_view". Locale.US keeps the lowercasing the same on devices whose
     * default locale has special case rules.
     */
    static String buildUniqueEventName(final String eventName) {
        return (PREFIX + "_" + eventName).toLowerCase(Locale.US);
    }
}
