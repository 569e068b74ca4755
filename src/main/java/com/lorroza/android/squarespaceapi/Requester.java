package com.lorroza.android.squarespaceapi;

import android.util.Pair;

import com.lorroza.android.commons.util.IoUtils;
import com.lorroza.android.commons.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * For simple request/response HTTP API interactions.  For example, POSTing
 * new content objects to the pagecontent API.
 *
 * This class does not support asynchronous requests.
 */
public class Requester<T> {

    private static final Logger LOG = new Logger(Requester.class);

    // How many times we allow for a crumb invalidation iteration of a single
    // request.
    private static final int MAX_CRUMB_RETRIES = 3;


    static final String DOMAIN_DEV = "dev.squarespace.net";
    static final String DOMAIN_STAGING = "staging.squarespace.net";
    static final String DOMAIN_PRODUCTION = "lorroza.com";

    private final Retrofitter retrofitter;
    private final Class<T> apiClass;

    public Requester(Retrofitter retrofitter, Class<T> apiClass) {
        this.retrofitter = retrofitter;
        this.apiClass = apiClass;
    }

    /**
     * Execute an authenticated API call.
     *
     * This method may resend the request if the server reports a crumb failure.
     */
    public JSONObject execute(AuthenticatedCall<T> method, String domain, String authKey) throws SquarespaceAuthException {
        return executeInner(method, domain, authKey, 0, false).getJsonObject();
    }

    /**
     * The cookies are set on the retrofitter for this domain before the first attempt.
     */
    public JSONObject execute(AuthenticatedCall<T> method, String domain, String authKey, List<Pair<String,String>> cookies) throws SquarespaceAuthException {
        for (Pair<String,String> cookie : cookies) {
            retrofitter.setCookie(domain, cookie.first, cookie.second);
        }

        return executeInner(method, domain, authKey, 0, false).getJsonObject();
    }

    /**
     * Array responses skip the crumb check, so a crumb failure in one is never retried.
     */
    public JSONArray executeForArray(AuthenticatedCall<T> method, String domain, String authKey) throws SquarespaceAuthException {
        return executeInner(method, domain, authKey, 0, true).getJsonArray();
    }

    /**
     * Executes a retrofit API call and parses the response into JSON.  If the response
     * indicates that the crumb is invalid, then it takes the new crumb from the response,
     * stores it into the cookie jar, and then retries the request.
     */
    private JSONResponse executeInner(AuthenticatedCall<T> method, String domain, String authKey, int iterationCount, boolean asArray) throws SquarespaceAuthException {
        // The check is "greater than", so it fires only on a fifth attempt, after four crumb
        // failures.
        if (iterationCount > MAX_CRUMB_RETRIES) {
            throw new RuntimeException("Too many crumb retries for: " + domain);
        }

        // The auth cookie is only set on the first iteration; retries reuse the cookies already stored
        if (iterationCount == 0) {
            retrofitter.setAuthCookie(domain, authKey);
        }

        T api = retrofitter.api(domain, apiClass);

        try {
            Response response = method.execute(api);
            LOG.verbose("API response: " + response);
            JSONResponse responseJson = SquarespaceResponseParser.getBody(response, asArray);
            if (!asArray) {
                JSONObject jsonObject = responseJson.getJsonObject();
                boolean crumbFailure = SquarespaceResponseParser.hasCrumbFailure(jsonObject);
                if (crumbFailure) {
                    String crumb = SquarespaceResponseParser.parseCrumb(jsonObject);
                    LOG.debug("Crumb failure. Resending with crumb: " + crumb);
                    // The new crumb must be stored before the recursive call, so that the resent
                    // request carries it.
                    retrofitter.setCrumbCookie(domain, crumb);
                    // A RuntimeException from a retry passes through this method's catch block. It
                    // is therefore logged and wrapped again at every level of recursion.
                    responseJson = executeInner(method, domain, authKey, iterationCount + 1, false);
                }
            }
            return responseJson;
        }
        catch (Throwable throwable) {
            // Auth and HTTP status failures are passed on unchanged
            if (throwable instanceof SquarespaceAuthException) {
                throw (SquarespaceAuthException)throwable;
            }
            else if (throwable instanceof HttpStatusException) {
                // This method does not declare HttpStatusException, so it is unchecked and can be
                // rethrown as is.
                throw (HttpStatusException) throwable;
            }
            logError(throwable);
            throw new RuntimeException(throwable);
        }
    }

    public interface AuthenticatedCall<T> {
        public Response execute(T api) throws SquarespaceAuthException;
    }

    /**
     * This method only logs. The caller always throws afterwards, even when the exception is
     * silenced.
     */
    private static void logError(Throwable throwable) {
        if (!shouldSilenceException(throwable)) {
            if (throwable instanceof RetrofitError) {
                logBody((RetrofitError)throwable);
            } else if (throwable instanceof Exception) {
                LOG.error("Exception during retrofit operation: ", (Exception) throwable);
            } else {
                LOG.error("Non-Exception Thrown during retrofit operation: " + throwable.getClass().getSimpleName());
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Timeouts, connection resets and failed connects are matched by message text. They are not
     * logged here but are still thrown.
     */
    private static boolean shouldSilenceException(Throwable throwable) {
        return  (throwable != null && throwable.getMessage() != null && (throwable.getMessage().contains("timeout") ||
                 throwable.getMessage().contains("Connection reset by peer") ||
                 throwable.getMessage().contains("failed to connect")));
    }

    /**
     * Any failure while reading the body, such as having no response at all, falls back to logging
     * the error itself.
     */
    private static void logBody(RetrofitError throwable) {
        try {
            Response response = throwable.getResponse();
            String body = IoUtils.asString(response.getBody().in());
            LOG.error("Error response body: " + body);
        }
        catch (Exception e) {
            LOG.error("Could not log response body for: " + throwable);
        }
    }
}
