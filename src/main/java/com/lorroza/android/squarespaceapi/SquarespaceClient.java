/*
 * Runs Retrofit calls and sends every unsuccessful response to
 * SquarespaceErrorHandler.handleError, which always throws. The blocking hitApi overloads execute
 * the call, log the status code of a failure, and then either return the successful response or
 * pass on the handler's exception. The Single overload applies the same check lazily. getApi hands
 * out API interfaces built by the Retrofitter for an identifier, and the deprecated helpers
 * convert Gson bodies into org.json types through JsonTranslator.
 */
package com.lorroza.android.squarespaceapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorroza.android.commons.util.Logger;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import rx.Single;

public class SquarespaceClient {

    private static final Logger LOG = new Logger(SquarespaceClient.class.getSimpleName());

    protected Retrofitter retrofitter;

    public SquarespaceClient(Retrofitter retrofitter) {
        this.retrofitter = retrofitter;
    }

    public <T> T getApi(String identifier, Class<T> apiClass) {
        return retrofitter.api(identifier, apiClass);
    }

    /**
     * An IOException from execute is wrapped in an unchecked RuntimeException, so network failures
     * do not appear in the throws clause. A non-2xx response is only logged here and is still
     * returned for handleResponse to deal with.
     */
    private <T> Response<T> hitApiUnchecked(Call<T> call) {
        try {
            Response<T> response = call.execute();
            if (!response.isSuccessful()) {
                LOG.info("NETWORK ERROR CODE " + response.code());
            }
            return response;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private <T> Response<T> hitApiUnchecked(Call<T> call, String identifier) {
        // Identifier is ignored.
        return hitApiUnchecked(call);
    }

    public <T> Response<T> hitApi(Call<T> call) throws SquarespaceAuthException {
        Response<T> response = hitApiUnchecked(call);
        return handleResponse(response);
    }

    public <T> Response<T> hitApi(Call<T> call, String identifier) throws SquarespaceAuthException {
        Response<T> response = hitApiUnchecked(call, identifier);
        return handleResponse(response);
    }

    /**
     * The mapping runs only when the Single is subscribed to; an unsuccessful response becomes an
     * error signal instead of a value.
     */
    public <T> Single<Response<T>> hitApi(Single<Response<T>> single) {
        return single.map(this::handleResponseUnchecked);
    }

    /**
     * handleError throws on every path, so reaching the return means the response was successful.
     */
    private <T> Response<T> handleResponse(Response<T> response) throws SquarespaceAuthException {
        if (!response.isSuccessful()) {
            SquarespaceErrorHandler.handleError(response);
        }
        return response;
    }

    /**
     * Wraps every exception, unchecked ones included, so a subscriber's error is always a
     * RuntimeException whose cause is the handler's exception.
     */
    private <T> Response<T> handleResponseUnchecked(Response<T> response) {
        try {
            return handleResponse(response);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated
    public JSONObject hitApiForJsonObject(Call<JsonObject> call, String identifier, int iterationCount) throws SquarespaceAuthException {
        Response<JsonObject> response = hitApi(call, identifier);
        if (!response.isSuccessful()) {
            try {
                SquarespaceErrorHandler.handleError(response);
            } catch (SquarespaceAuthException e) {
                throw new RuntimeException(e);
            }
        }
        // An empty body gives null instead of a converted object.
        JsonObject body = response.body();
        return body == null ? null : JsonTranslator.convert(body);
    }

    @Deprecated
    public JSONArray hitApiForJsonArray(Call<JsonArray> call, String identifier, int iterationCount) throws SquarespaceAuthException {
        Response<JsonArray> response = hitApi(call, identifier);
        return JsonTranslator.convert(response.body());
    }

    @Deprecated
    public JSONObject hitApiForJsonObject(Call<JsonObject> call, String identifier) throws SquarespaceAuthException {
        return hitApiForJsonObject(call, identifier, 0);
    }

    @Deprecated
    public JSONArray hitApiForJsonArray(Call<JsonArray> call, String identifier) throws SquarespaceAuthException {
        return hitApiForJsonArray(call, identifier, 0);
    }

}
