/*
 * Adds a CSRF crumb header to outgoing OkHttp requests and retries once when the server reports a
 * crumb failure. Before sending, setCrumbForHeader looks up the crumb stored in the shared
 * CookieMonster under the host's subdomain. A successful JSON object response with a true
 * crumbFail supplies a new crumb, which is saved to CookieMonster before the request is sent
 * again. Other JSON responses are rebuilt from their already-read body text.
 */
package com.lorroza.android.squarespaceapi.interceptors;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lorroza.android.squarespaceapi.CookieMonster;
import com.lorroza.android.squarespaceapi.utils.URLUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An OkHttp interceptor that sets and reads the proper Crumb values.
 */
public class CrumbInterceptor implements Interceptor {

    /**
     * Responses count as JSON only when their content type equals this value; other types pass
     * through unread.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final String CRUMB_FAIL_TOKEN = "crumbFail";
    private static final String CRUMB_KEY = "crumb";
    private static final String X_CSRF_TOKEN = "X-CSRF-Token";

    private final CookieMonster cookieMonster;

    public CrumbInterceptor(CookieMonster cookieMonster) {
        this.cookieMonster = cookieMonster;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return executeRequest(false, chain);
    }

    /**
     * isCrumbRetry ends the recursion: the retried call skips JSON inspection, so one intercept
     * makes at most two network calls.
     */
    private Response executeRequest(boolean isCrumbRetry, Chain chain) throws IOException {
        // On a retry this is still the chain's original request, so the header added below carries
        // the newly stored crumb.
        Request request = chain.request();

        request = setCrumbForHeader(request);
        Response response = chain.proceed(request);
        if (response.isSuccessful() && response.body() != null) {
            if (JSON_TYPE.equals(response.body().contentType()) && !isCrumbRetry) {
                // string() consumes the body, so each path after this must return a response
                // rebuilt from responseString.
                String responseString = response.body().string();
                JsonElement jsonElement = new Gson().fromJson(responseString, JsonElement.class);
                if (jsonElement != null && jsonElement.isJsonObject()) {
                    response = checkJsonElementForCrumbFailure(chain, request, response, responseString, (JsonObject) jsonElement);
                } else {
                    response = buildResponseFromResponseString(response, responseString);
                }
            }
        }
        return response;
    }

    private Response checkJsonElementForCrumbFailure(Chain chain, Request request, Response response, String responseString, JsonObject jsonElement) throws IOException {
        // The same JSON object must also hold the new crumb under the crumb key.
        if (jsonElement.has(CRUMB_FAIL_TOKEN) && jsonElement.getAsJsonPrimitive(CRUMB_FAIL_TOKEN).getAsBoolean()) {
            String subDomain = URLUtil.getSubDomainFromHost(request.url().host());
            JsonPrimitive primitive = jsonElement.getAsJsonPrimitive(CRUMB_KEY);
            String crumb = primitive.getAsString();
            setCrumbForApi(subDomain, crumb);
            response = executeRequest(true, chain);
        } else {
            response = buildResponseFromResponseString(response, responseString);
        }
        return response;
    }

    private Response buildResponseFromResponseString(Response response, String responseString) {
        return response.newBuilder().body(ResponseBody.create(JSON_TYPE, responseString)).build();
    }

    private void setCrumbForApi(String subDomain, String crumb) {
        cookieMonster.setCrumbCookie(subDomain, crumb);
    }

    private Request setCrumbForHeader(Request request) {
        String subDomainFromHost = URLUtil.getSubDomainFromHost(request.url().host());
        String crumb = cookieMonster.getCrumb(subDomainFromHost);
        if (crumb != null && !crumb.isEmpty()) {
            // add appends rather than replaces, so an X-CSRF-Token header already on the request
            // stays alongside this one.
            request = request.newBuilder().headers(request.headers().newBuilder().add(X_CSRF_TOKEN, crumb).build()).build();
        }

        return request;
    }

}
