/*
 * Records tracking events, either anonymously under the fixed "www" identifier or for a given site
 * with its auth token. The three factories differ only in the domain given to the Retrofitter,
 * which the client keeps for all calls. Both record methods send the event's value, its time in
 * epoch milliseconds and its data as JSON text, and return the body's "success" flag.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.squarespaceapi.model.SquarespaceEvent;

import org.json.JSONObject;

import retrofit.client.Response;

/**
 * Event tracking client.
 */
public class SquarespaceTrackingClient {

  private static final String UNAUTHENTICATED_IDENTIFIER = "www";

  private final Retrofitter retrofitter;

  public static SquarespaceTrackingClient createDev(String agent, String app, String os, String hardware) {
    Retrofitter retrofitter = new Retrofitter(ClientUtils.DOMAIN_DEV, agent, app, os, hardware);
    return new SquarespaceTrackingClient(retrofitter);
  }

  public static SquarespaceTrackingClient createStaging(String agent, String app, String os, String hardware) {
    Retrofitter retrofitter = new Retrofitter(ClientUtils.DOMAIN_STAGING, agent, app, os, hardware);
    return new SquarespaceTrackingClient(retrofitter);
  }

  public static SquarespaceTrackingClient createProduction(String agent, String app, String os, String hardware) {
    Retrofitter retrofitter = new Retrofitter(ClientUtils.DOMAIN_PRODUCTION, agent, app, os, hardware);
    return new SquarespaceTrackingClient(retrofitter);
  }

  private SquarespaceTrackingClient(Retrofitter retrofitter) {
    this.retrofitter = retrofitter;
  }

  /**
   * No auth cookie is set and no crumb retry happens on this path; if the body has no "success"
   * key, optBoolean returns false.
   */
  public boolean recordUnauthenticated(SquarespaceEvent event) {
    try {
      Api api = retrofitter.api(UNAUTHENTICATED_IDENTIFIER);
      Response response = api.recordEvent(event.value, event.time.getTime(), safeData(event));
      return SquarespaceResponseParser.getBody(response, false).getJsonObject().optBoolean("success");
    } catch (SquarespaceAuthException e) {
      // This should never happen
      throw new RuntimeException("Authentication error for unauthenticated event: " + event, e);
    }
  }

  /**
   * Goes through ClientUtils.execute, so the auth cookie is set and crumb failures are retried.
   * The event parameter is final so that the anonymous call can capture it.
   */
  public boolean recordSiteLevel(String identifier, String authToken, final SquarespaceEvent event) throws SquarespaceAuthException {
    ClientUtils.AuthenticatedCall call = new ClientUtils.AuthenticatedCall() {
      @Override
      public Response execute(Api api) throws SquarespaceAuthException {
        return api.recordEvent(event.value, event.time.getTime(), safeData(event));
      }
    };
    JSONObject response = ClientUtils.execute(retrofitter, call, identifier, authToken);
    return response.optBoolean("success");
  }

  /**
   * Returns null when the event has no data, otherwise the data's JSON text.
   */
  private static String safeData(SquarespaceEvent event) {
    return event.data != null ? event.data.toString() : null;
  }


}
