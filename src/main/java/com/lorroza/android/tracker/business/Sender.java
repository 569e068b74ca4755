/*
 * Sends events through the tracking client, singly or in batches, and passes each outcome to the
 * Retrier, which updates the local store. Success and 4xx HTTP errors end an event's retries.
 * Other failures count as a retry. When sending is disabled, nothing is sent.
 */
package com.lorroza.android.tracker.business;

import com.lorroza.android.commons.internal.NetworkConnector;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.squarespaceapi.HttpStatusException;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.tracking.TrackingClient;
import com.lorroza.android.squarespaceapi.tracking.TrackingEvent;
import com.lorroza.android.tracker.model.Event;

import java.util.List;

import org.json.JSONException;

public class Sender {

    private static final Logger LOG = new Logger(Sender.class);

    /**
     * When false, no network call is made. A batch's stored events are deleted, and a single event
     * is only logged.
     */
    private final boolean isEnabled;
    private final Retrier retrier;
    private final TrackingClient client;
    private final NetworkConnector networkConnector;

    public Sender(
            final boolean isEnabled,
            final Retrier retrier,
            final TrackingClient client,
            final NetworkConnector networkConnector
    ) {
        this.isEnabled = isEnabled;
        this.retrier = retrier;
        this.client = client;
        this.networkConnector = networkConnector;
    }

    /**
     * Sends the whole list in one request, so every event in it shares the same outcome.
     */
    public void sendBatch(final List<Event> events) {
        if (!isEnabled) {
            LOG.debug("Events will not be tracked, debug build mode. " + events);
            retrier.cancelRetries(events);
        }
        else {
            try {
                // Conversion runs before the connectivity check. A conversion failure lands in the
                // generic catch and counts as a retry for every event in the batch.
                final List<TrackingEvent> trackingEvents = Converter.toTrackingEvents(events);
                LOG.debug("Dispatching event: " + events);
                // While offline, a batch is neither sent nor touched in the store, so its retry
                // counts stay the same.
                if (!networkConnector.isConnected()) {
                    // The physical device is not connected to the network. Skip this time around.
                } else {
                    client.recordBatch(trackingEvents);
                    retrier.cancelRetries(events);
                }
            } catch (HttpStatusException httpStatusException) {
                LOG.error("Could not record events: " + events, httpStatusException);
                // A 4xx code means the server rejected the request itself, so the events are
                // dropped. For example, 404 cancels the batch, while 503 or any code outside
                // 400–499 goes to retry.
                if (between(httpStatusException.code, 400, 499)) {
                    retrier.cancelRetries(events);
                }
                else {
                    retrier.handleRetry(events);
                }
            } catch (Exception exception) {
                LOG.error("Could not record event: " + events, exception);
                retrier.handleRetry(events);
            }
        }
    }

    /**
     * Unlike sendBatch, this path never deletes anything while disabled. While offline it calls
     * handleRetry, which stores a new event or raises a stored one's retry count.
     */
    public void send(final Event event) {
        if (!isEnabled) {
            LOG.debug("Event will not be tracked, debug build mode. " + event);
        }
        else {
            try {
                LOG.debug("Dispatching event: " + event);
                if (!networkConnector.isConnected()) {
                    // The physical device is not connected to the network. Skip this time around.
                    retrier.handleRetry(event);
                } else {
                    record(event);
                    retrier.cancelRetries(event);
                }
            } catch (HttpStatusException httpStatusException) {
                LOG.error("Could not record event: " + event, httpStatusException);
                if (between(httpStatusException.code, 400, 499)) {
                    retrier.cancelRetries(event);
                }
                else {
                    retrier.handleRetry(event);
                }
            } catch (Exception exception) {
                LOG.error("Could not record event: " + event, exception);
                retrier.handleRetry(event);
            }
        }
    }

    /**
     * An event with an identifier goes through the site-level call with that identifier; otherwise
     * it goes through the unauthenticated call.
     */
    private void record(final Event event) throws SquarespaceAuthException, JSONException {
        final TrackingEvent trackingEvent = Converter.toTrackingEvent(event);
        if (event.getIdentifier() != null) {
            client.recordSiteLevel(event.getIdentifier(), trackingEvent);
        }
        else {
            client.recordUnauthenticated(trackingEvent);
        }
    }

    /**
     * Both bounds are inclusive, so 400 and 499 both count as client errors.
     */
    private static boolean between(int num, int floor, int ceil) {
        return num >= floor && num <= ceil;
    }
}
