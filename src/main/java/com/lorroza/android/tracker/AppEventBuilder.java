/*
 * Builds the tracker's app lifecycle events. Each factory method turns its argument into a small
 * JSON payload through the nested DataBuilder. It then passes that payload with a fixed event name
 * to create, which stamps the current time and builds the Event. Session start and install carry
 * no payload. Events are only built here; AppEventTracker and DeviceInformationHelper hand them to
 * Tracker.track.
 */
package com.lorroza.android.tracker;

import android.content.res.Configuration;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.tracker.model.Event;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Our internal event builder for common app lifecycle events.
 */
class AppEventBuilder {
    /** Event names **/
    private static final String SESSION_BEGAN = "open";
    private static final String SESSION_ENDED = "close";
    private static final String ORIENTATION_CHANGED = "orient";
    private static final String REACHABILITY = "reachability";
    private static final String SCREEN_VIEWED = "screen";
    private static final String INSTALL = "install";

    private static final Logger LOG = new Logger(AppEventBuilder.class.getSimpleName());

    private AppEventBuilder() {}

    static Event connectivityChanged(boolean isConnected) {
        return create(REACHABILITY, DataBuilder.connectivityChanged(isConnected));
    }

    static Event sessionStarted() {
        return create(SESSION_BEGAN, null);
    }

    static Event sessionEnded(long duration) {
        return create(SESSION_ENDED, DataBuilder.sessionEnded(duration));
    }

    static Event screenEntered(String screenEntered, String screenExited) {
        return create(SCREEN_VIEWED, DataBuilder.screenViewed(screenEntered, screenExited));
    }

    static Event orientationChanged(int orientation) {
        return create(ORIENTATION_CHANGED, DataBuilder.orientationChanged(orientation));
    }

    static Event installed() {
        return create(INSTALL, null);
    }

    /**
     * The timestamp is the moment the factory method runs. Data may be null, as for the open and
     * install events.
     */
    private static Event create(String name, JSONObject data) {
        return new Event.Builder()
                .name(name)
                .timestamp(new Date())
                .data(data)
                .build();
    }


    /**
     * Each helper returns a fresh JSONObject holding one key, except screenViewed, which may hold
     * zero, one or two keys.
     */
    private static class DataBuilder {
        private static final String STATUS = "status";
        private static final String ORIENTATION = "orientation";
        private static final String DURATION = "duration";
        private static final String SCREEN_EXIT = "screen_exit";

        private static final String SCREEN_ENTER = "screen_enter";

        private static final String REACHABLE = "reachable";
        private static final String UNREACHABLE = "unreachable";
        private static final String LANDSCAPE = "landscape";
        private static final String PORTRAIT = "portrait";

        private static JSONObject connectivityChanged(boolean isConnected) {
            return build(STATUS, isConnected ? REACHABLE : UNREACHABLE);
        }

        /**
         * Any value other than ORIENTATION_PORTRAIT, including ORIENTATION_UNDEFINED or
         * ORIENTATION_SQUARE, is reported as landscape.
         */
        private static JSONObject orientationChanged(int orientation) {
            return build(ORIENTATION, (orientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT : LANDSCAPE));
        }

        /**
         * The long is stored as a JSON number. AppEventCallbacks supplies it as a difference of
         * currentTimeMillis readings, so it is in milliseconds.
         */
        private static JSONObject sessionEnded(long duration) {
            return build(DURATION, duration);
        }

        /**
         * Null names are left out. For example, the first screen of a run, with no previous one,
         * yields only screen_enter. A JSON error is logged, and the partly filled object is still
         * returned rather than thrown.
         */
        private static JSONObject screenViewed(String screenEntered, String screenExited) {
            JSONObject jsonObject = new JSONObject();
            try {
                if (screenEntered != null) {
                    jsonObject.put(SCREEN_ENTER, screenEntered);
                }
                if (screenExited != null) {
                    jsonObject.put(SCREEN_EXIT, screenExited);
                }
            } catch (JSONException e) {
                LOG.error("Error in screen viewed", e);
            }
            return jsonObject;
        }

        /**
         * Unlike screenViewed, a put failure here is logged and then rethrown as an unchecked
         * RuntimeException, so the caller gets no event.
         */
        private static JSONObject build(String key, Object value) {
            try {
                JSONObject data = new JSONObject();
                data.put(key, value);
                return data;
            } catch (JSONException e) {
                LOG.error("Error in event build", e);
                throw new RuntimeException(e);
            }
        }
    }
}
