/*
 * Unchecked exception for API failures that no specific handler claimed.
 * buildUnhandledApiException reads the one-shot error body once and builds two new error responses
 * from that string. One stays on the exception for getResponse. The other is read again to build a
 * cause chain holding the status code, the raw response text and the body. A failure along the way
 * is logged and leaves the response and cause null.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.commons.util.Logger;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class UnhandledApiErrorException extends RuntimeException{

    private static final Logger LOG = new Logger(UnhandledApiErrorException.class.getSimpleName());

    private Response response;

    private UnhandledApiErrorException(Response response, Throwable chainedAPIThrowable) {
        super("Unhandled API error", chainedAPIThrowable);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    /**
     * If the response or its error body is null, or reading fails, the exception carries a null
     * response and no cause.
     */
    public static UnhandledApiErrorException buildUnhandledApiException(Response response) {

        Response clonedResponse = null;
        Throwable wrappedApiDetails = null;

        try {
            if (response != null) {
                if (response.errorBody() != null) {

                    String errorResponseString = response.errorBody().string();

                    clonedResponse = Response.error(ResponseBody.create(response.errorBody().contentType(), errorResponseString), response.raw());

                    // A separate copy is needed because getAPIErrorCause reads its body; sharing
                    // clonedResponse would leave the response kept on the exception with an empty
                    // body.
                    Response loggedResponse = Response.error(ResponseBody.create(response.errorBody().contentType(), errorResponseString), response.raw());

                    wrappedApiDetails = getAPIErrorCause(loggedResponse);
                }
             }

        } catch( Exception e ) {
            LOG.error("Error building UnhandledApiException", e);
        }

        return new UnhandledApiErrorException(clonedResponse, wrappedApiDetails);
    }

    /**
     * For a 500 this gives an outer "status code: 500 url: …" holding the raw OkHttp response
     * text, with an inner "error body: …" cause. A null response gives just "status code: -1", and
     * a failure while reading gives the code read so far.
     */
    private static Throwable getAPIErrorCause(Response response) {
        int code = -1;
        if (response != null) {
            try {
                code = response.code();
                String errorResponseString = response.errorBody() != null ? response.errorBody().string() : "";
                String requestUrl = response.raw() != null ? response.raw().toString() : "";
                String errorMessage = "status code: " + code + " url: " + requestUrl;
                return new Throwable(errorMessage, new Throwable("error body: " + errorResponseString));
            } catch (Exception e) {
                LOG.error("Error building details", e);
            }
        }
        return  new Throwable("status code: " + code);
    }
}
