package com.lorroza.android.squarespaceapi.interceptors;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthorizationInterceptor implements Interceptor {

    private static final String AUTH_HEADER_FORMAT = "Bearer %s";
    private static final String AUTH_HEADER_KEY = "Authorization";

    private volatile String authHeaderValue;

    /**
     * Set or update a user auth token.
     */
    public void setAuthToken(final String authToken) {
        authHeaderValue = String.format(Locale.ENGLISH, AUTH_HEADER_FORMAT, authToken).trim();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return executeRequest(chain);
    }

    private Response executeRequest(Chain chain) throws IOException {
        Request request = chain.request();

        request = setAuthHeaderForRequest(request);

        return chain.proceed(request);
    }

    private Request setAuthHeaderForRequest(Request request) {
        if (isAuthTokenValid() && isInternalURL(request)) {
            Headers.Builder builder = request.headers().newBuilder().add(AUTH_HEADER_KEY, authHeaderValue);

            return request.newBuilder().headers(builder.build()).build();
        }

        return request;
    }

    private boolean isAuthTokenValid() {
        return authHeaderValue != null && !authHeaderValue.isEmpty();
    }

    private boolean isInternalURL(Request request) {
        return true;
    }

    /**
     * Clears the auth token and removes the current authentication header.
     * No further requests will be authenticated and using "setAuthToken(...)"
     * a valid auth token must be set before reattempting authenticated requests.
     */
    public void clearToken() {
        authHeaderValue = null;
    }
}
