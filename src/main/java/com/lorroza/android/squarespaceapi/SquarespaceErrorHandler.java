/*
 * Turns an unsuccessful Retrofit response into a thrown exception, so handleError never returns
 * normally. A 401 that has an error body is classified from its JSON as a password, email,
 * two-factor or cookie failure. A 403 that has a body becomes an ApiPermissionException.
 * Everything else is logged and wrapped in an UnhandledApiErrorException. An OkHttp response body
 * can be read only once, so the unhandled path rebuilds the response around the string it read
 * before handing it on.
 */
package com.lorroza.android.squarespaceapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorroza.android.commons.util.Logger;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

class SquarespaceErrorHandler {

    private static final Logger LOG = new Logger(SquarespaceErrorHandler.class);

    /**
     * The status is checked only when an error body exists, so a 401 or 403 without a body still
     * ends as an UnhandledApiErrorException.
     */
    static void handleError(Response cause) throws SquarespaceAuthException {
        ResponseBody errorBody = cause.errorBody();
        if (errorBody != null) {
            int status = cause.code();
            if (status == 401) {
                throw authException(cause);
            } else if (status == 403) {
                throw new ApiPermissionException(cause);
            }
        }

        throw UnhandledApiErrorException.buildUnhandledApiException(logErrorResponseAndReturnClonedResponse(cause));
    }

    /**
     * Reads the body once and shares the string between both checks, with password and email
     * tested before two-factor. If reading fails, or neither check matches, the result is a COOKIE
     * exception carrying whatever was read, which is empty when reading failed.
     */
    private static SquarespaceAuthException authException(Response cause) {
        String errorString = "";
        SquarespaceAuthException authError;
        try {
            errorString = cause.errorBody().string();

            authError = checkForUsernameOrPasswordError(errorString);
            if (authError != null) return authError;

            authError = checkForTwoFactorError(errorString);
            if (authError != null) return authError;

        } catch (IOException e) {
            LOG.warn("Could not parse error body.", e);
        }
        authError = new SquarespaceAuthException(SquarespaceAuthException.Type.COOKIE, errorString);
        return authError;
    }

    /**
     * Returns null when the body is not a JSON object, lacks the flag, or has it set to false; a
     * parse failure is logged and also gives null. For example, {"twoFactorAuthException":true}
     * gives TWO_FACTOR.
     */
    private static SquarespaceAuthException checkForTwoFactorError(String errorString) {
        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject error = jsonParser.parse(errorString).getAsJsonObject();
            if (error != null && error.has("twoFactorAuthException")) {
                boolean twoFactor = error.get("twoFactorAuthException").getAsBoolean();
                if (twoFactor) {
                    return new SquarespaceAuthException(SquarespaceAuthException.Type.TWO_FACTOR, errorString);
                }
            }
        } catch (Exception e) {
            LOG.error("Error Parsing twoFactor response: " + errorString, e);
        }
        return null;
    }

    /**
     * Password wins over email, so {"errors":{"password":"x","email":"y"}} gives PASSWORD. When
     * "errors" is absent, the email lookup throws, and the catch logs it and returns null.
     */
    private static SquarespaceAuthException checkForUsernameOrPasswordError(String errorString) {
        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject error = jsonParser.parse(errorString).getAsJsonObject();
            if (error != null && error.has("errors") && error.getAsJsonObject("errors").getAsJsonPrimitive("password") != null) {
                return new SquarespaceAuthException(SquarespaceAuthException.Type.PASSWORD, errorString);
            }
            if (error.getAsJsonObject("errors").getAsJsonPrimitive("email") != null) {
                return new SquarespaceAuthException(SquarespaceAuthException.Type.EMAIL, errorString);
            }
        } catch (Exception e) {
            LOG.error("Error Parsing userPass response: " + errorString, e);
        }
        return null;
    }

    /**
     * Reading the body consumes it, so after logging the status, raw response and body text, a new
     * error Response is built from the same string for later readers. Any failure is logged, and
     * the response comes back as it was.
     */
    private static Response logErrorResponseAndReturnClonedResponse(Response response) {

        try {
            if (response != null) {
                String errorResponseString = "";
                if (response.errorBody() != null) {
                    errorResponseString = response.errorBody().string();
                }
                LOG.error("Unhandled error with status code: " + response.code() + " request: " + (response.raw() != null ? response.raw().toString() : "") + " error body: " + errorResponseString);
                // When the response has no error body, this line throws; the catch absorbs it, and
                // the original response is returned.
                response = Response.error(ResponseBody.create(response.errorBody().contentType(), errorResponseString), response.raw());
            }
        } catch (Exception e) {
            LOG.error("Error logging Response", e);
        }

        return response;
    }


}
