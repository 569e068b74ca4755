/*
 * Builds tracker Events for note-app actions. Each factory pairs a fixed event name with a JSON
 * payload from a matching helper, and create stamps the event with the current time. The delete,
 * reopen and send events pass null data and so carry no payload. The helpers rethrow JSONException
 * as RuntimeException, so the factories declare no checked exceptions.
 */
package com.lorroza.android.note.util;

import com.lorroza.android.tracker.model.Event;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Builder for create typed Events specific to the Note App
 */
class NoteEventBuilder {

    private static final String NAMESPACE_SERVICE = "service";
    private static final String NAMESPACE_APP = "app";
    private static final String NAMESPACE_ERROR = "error";
    private static final String NAMESPACE_NOTE_FAILURES = "note_failures";

    private NoteEventBuilder() {}

    static Event serviceUpdate(String serviceName, String status) {
        JSONObject data = buildServiceUpdateData(serviceName, status);
        return create(NAMESPACE_SERVICE, "update", data);
    }

    static Event themeChange(boolean isDarkTheme) {
        JSONObject data = buildThemeChangeData(isDarkTheme);
        return create(NAMESPACE_APP, "theme_change", data);
    }

    static Event supportEmail() {
        JSONObject data = buildSupportEmailData();
        return create(NAMESPACE_APP, "support_email", data);
    }

    static Event error(Exception e) {
        JSONObject data = buildErrorData(e);
        return create(NAMESPACE_ERROR, "exception", data);
    }

    static Event noteFailureDelete() {
        return create(NAMESPACE_NOTE_FAILURES, "delete", null);
    }

    static Event noteFailureRetry(int numberOfNotes) {
        JSONObject data = buildNoteFailuresRetryData(numberOfNotes);
        return create(NAMESPACE_NOTE_FAILURES, "retry", data);
    }

    static Event noteFailureReopen() {
        return create(NAMESPACE_NOTE_FAILURES, "reopen", null);
    }

    static Event noteSend() {
        return create(NAMESPACE_APP, "note_send", null);
    }

    /**
     * Sets the name, the time of the call and the data on a new Event; the namespace argument is
     * not passed to the builder.
     */
    private static Event create(String namespace, String name, JSONObject data) {
        return new Event.Builder()
                .name(name)
                .timestamp(new Date())
                .data(data)
                .build();
    }

    /**
     * The status is lowercased with Locale.US so that locale rules cannot change the letters, for
     * example "ACTIVE" becomes "active"; a null status throws NullPointerException here.
     */
    private static JSONObject buildServiceUpdateData(String name, String status) {
        try {
            JSONObject json = new JSONObject();
            json.put("service_name", name);
            json.put("service_status", status.toLowerCase(Locale.US));
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An exception with a null message is recorded as "Unknown reason", so the key is present on
     * every error event.
     */
    private static JSONObject buildErrorData(Exception e) {
        try {
            JSONObject json = new JSONObject();
            json.put("exception_reason", e.getMessage() != null ? e.getMessage() : "Unknown reason");
            return json;
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    private static JSONObject buildThemeChangeData(boolean isDarkTheme) {
        try {
            JSONObject json = new JSONObject();
            json.put("dark_mode", isDarkTheme);
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject buildSupportEmailData() {
        try {
            JSONObject json = new JSONObject();
            json.put("send_status", "sent");
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The count is stored as given, so zero or a negative value is recorded unchanged.
     */
    private static JSONObject buildNoteFailuresRetryData(int numOfNotes) {
        try {
            JSONObject json = new JSONObject();
            json.put("number_of_notes", numOfNotes);
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


}
