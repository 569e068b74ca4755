/*
 * Sends tracking events to the API, either one at a time under a chosen site identifier or as one
 * JSON array batch. The batch path uses an API built once at construction for the "www"
 * identifier. Single events get a fresh API per call. Each path returns the "success" flag of the
 * response body. Auth failures are rethrown as unchecked RuntimeExceptions, and unhandled API
 * errors in a batch become an HttpStatusException carrying the response code.
 */
package com.lorroza.android.squarespaceapi.tracking;

import com.google.gson.JsonObject;
import com.lorroza.android.squarespaceapi.HttpStatusException;
import com.lorroza.android.squarespaceapi.JsonTranslator;
import com.lorroza.android.squarespaceapi.Retrofitter;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.SquarespaceClient;
import com.lorroza.android.squarespaceapi.UnhandledApiErrorException;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class TrackingClient {
    private final SquarespaceClient squarespaceClient;
    private final TrackingApi api;

    public TrackingClient(Retrofitter retrofitter) {
        squarespaceClient = new SquarespaceClient(retrofitter);
        // Must run after the line above, because api() reads squarespaceClient; in the other order
        // it would still be null.
        api = api();
    }

    public boolean recordBatch(List<TrackingEvent> events) {
        try {
            Call<JsonObject> call = api.recordEventBatch(toJSONArray(events));
            Response<JsonObject> response = squarespaceClient.hitApi(call);
            JSONObject json = JsonTranslator.convert(response.body());
            // optBoolean yields false when "success" is missing or not a boolean, so a body
            // without the flag counts as a failed batch.
            return json.optBoolean("success");
        } catch (SquarespaceAuthException e) {
            // Wrapped as unchecked so callers need not declare the auth exception; the message
            // includes every event via the list's toString.
            throw new RuntimeException("Authentication error for unauthenticated event: " + events, e);
        } catch (UnhandledApiErrorException e) {
            // Sender reads the status: a 4xx drops the batch, any other status retries it.
            throw new HttpStatusException(e.getResponse().code());
        }
    }

    public boolean recordUnauthenticated(TrackingEvent event) {
        try {
            return recordSiteLevel(UNAUTHENTICATED_IDENTIFIER, event);
        } catch (SquarespaceAuthException e) {
            throw new RuntimeException("Authentication error for unauthenticated event: " + event, e);
        }
    }

    public boolean recordSiteLevel(String identifier, TrackingEvent event) throws SquarespaceAuthException {
        // Unlike recordBatch, this builds an API for the given identifier on each call rather than
        // reusing the field.
        TrackingApi api = squarespaceClient.getApi(identifier, TrackingApi.class);
        // Event data travels as its JSON string, or null when the event has none.
        Call<JsonObject> call = api.recordEvent(event.event, event.t, safeData(event));

        JSONObject json = squarespaceClient.hitApiForJsonObject(call, identifier);
        return json.optBoolean("success");
    }

    private TrackingApi api() {
        return squarespaceClient.getApi(UNAUTHENTICATED_IDENTIFIER, TrackingApi.class);
    }

    private static String safeData(TrackingEvent event) {
        return event.data != null ? event.data.toString() : null;
    }

    /**
     * Each event is serialized by TrackingEvent.toJSONObject; an empty list produces the body
     * "[]". A JSONException becomes an unchecked RuntimeException.
     */
    private static RequestBody toJSONArray(List<TrackingEvent> trackingEvents) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (TrackingEvent trackingEvent : trackingEvents) {
                jsonArray.put(TrackingEvent.toJSONObject(trackingEvent));
            }
            return RequestBody.create(MediaType.parse("application/json"), jsonArray.toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final String UNAUTHENTICATED_IDENTIFIER = "www";
}
