package com.lorroza.android.tracker.resources.api;

import com.lorroza.android.squarespaceapi.Requester;
import com.lorroza.android.squarespaceapi.Retrofitter;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;

import retrofit.client.Response;

/**
 * Low level client for accessing the tracking (analytics) API.
 */
public class TrackingClient {

    // Identifier used for calls made before login.
    private static final String UNAUTHENTICATED_IDENTIFIER = "www";

    private final Requester<TrackingApi> requester;

    public TrackingClient(Retrofitter retrofitter) {
        requester = new Requester<TrackingApi>(retrofitter, TrackingApi.class);
    }

    /**
     * Submit the tracking event prior to user login.
     */
    public boolean recordUnauthenticated(final TrackingEvent event) {
        try {
            // Pre-login calls use "www" as the identifier and no auth token.
            return recordSiteLevel(UNAUTHENTICATED_IDENTIFIER, null, event);
        } catch (SquarespaceAuthException e) {
            // Only a checked auth failure is wrapped here, so callers see it as an unchecked
            // exception.
            throw new RuntimeException("Authentication error for unauthenticated event: " + event, e);
        }
    }

    /**
     * Supply the tracking event with site level authentication credentials.
     */
    public boolean recordSiteLevel(String identifier, String siteAuthToken, final TrackingEvent event)
            throws SquarespaceAuthException {

        Requester.AuthenticatedCall<TrackingApi> call = new Requester.AuthenticatedCall<TrackingApi>() {
            @Override
            public Response execute(TrackingApi trackingApi) throws SquarespaceAuthException {
                // Runs when the requester executes the call, so a null event time throws at that
                // point.
                return trackingApi.recordEvent(event.value, event.time.getTime(), safeData(event));
            }
        };

        // Reports false when the response has no "success" value that reads as true.
        return requester.execute(call, identifier, siteAuthToken).optBoolean("success");
    }

    /**
     * Absent data is passed on as null rather than as the string "null".
     */
    private static String safeData(TrackingEvent event) {
        return event.data != null ? event.data.toString() : null;
    }
}
