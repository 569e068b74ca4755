/*
 * Runs an authenticated API call and returns its response body as a JSON object. execute sets the
 * auth cookie, builds an Api for the identifier and runs the caller's AuthenticatedCall. If the
 * body reports a crumb failure, it stores the crumb parsed from that body as a cookie and recurses
 * to repeat the call. A RetrofitError has its response body logged and is then rethrown.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.commons.util.IoUtils;
import com.lorroza.android.commons.util.Logger;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

class ClientUtils {

  static final String DOMAIN_DEV = "dev.squarespace.net";
  static final String DOMAIN_STAGING = "staging.squarespace.net";
  static final String DOMAIN_PRODUCTION = "lorroza.com";

  private static final Logger LOG = new Logger(SquarespaceClient.class);

  /**
   * Attempts are counted from 0, so attempts 0 to 3 run and the call executes at most four times;
   * a crumb failure on the fourth attempt recurses with 4 and throws.
   */
  private static final int MAX_CRUMB_RETRIES = 3;

  interface AuthenticatedCall {
    Response execute(Api api) throws SquarespaceAuthException;
  }

  /**
   * Sets the given auth key in a cookie and executes the action.
   * If response has a crumb failure, updates crumb cookie and retries the action.
   */
  static JSONObject execute(Retrofitter retrofitter, AuthenticatedCall call, String identifier, String authToken) throws SquarespaceAuthException {
    return execute(retrofitter, call, identifier, authToken, 0);
  }

  /** Includes iterationCount which prevents an infinite retry loop due to crumb failures. */
  static JSONObject execute(Retrofitter retrofitter, AuthenticatedCall call, String identifier, String authToken, int iterationCount) throws SquarespaceAuthException {
    if (iterationCount > MAX_CRUMB_RETRIES) {
      throw new RuntimeException("Too many crumb retries for: " + identifier);
    }
    // The auth cookie is set only on the first pass; retries reuse it and change only the crumb
    // cookie.
    if (iterationCount == 0) {
      retrofitter.setAuthCookie(identifier, authToken);
    }

    Api api = retrofitter.api(identifier, Api.class);
    try {
      Response response = call.execute(api);
      JSONObject responseJson = SquarespaceResponseParser.getBody(response, false).getJsonObject();

      if (SquarespaceResponseParser.hasCrumbFailure(responseJson)) {
        String crumb = SquarespaceResponseParser.parseCrumb(responseJson);
        LOG.debug("Crumb failure. Resending with crumb: " + crumb);
        retrofitter.setCrumbCookie(identifier, crumb);
        // retry with the updated crumb cookie
        responseJson = execute(retrofitter, call, identifier, authToken, iterationCount + 1);
      }
      return responseJson;

    } catch (RetrofitError e) {
      logBody(e);
      throw e;
    }
  }


  /**
   * Any failure while reading the body, such as an error with no response, is caught here so the
   * original RetrofitError is still rethrown by the caller.
   */
  private static void logBody(RetrofitError error) {
    try {
      Response response = error.getResponse();
      String body = IoUtils.asString(response.getBody().in());
      LOG.error("Error response body: " + body);
    } catch (Exception e) {
      LOG.error("Could not log response body for: " + error);
    }
  }

}
