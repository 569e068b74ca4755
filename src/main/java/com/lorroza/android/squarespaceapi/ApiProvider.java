/*
 * Builds Retrofit implementations of a service interface and caches them per interface and base
 * URL. The base URL is derived from the fixed scheme and domain plus an identifier given on each
 * call. Every implementation shares one OkHttpClient and one set of Gson type adapters, so
 * repeated calls to the same host reuse both the object and its connections.
 */
package com.lorroza.android.squarespaceapi;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.lorroza.android.squarespaceapi.converters.StringConverterFactory;
import com.lorroza.android.squarespaceapi.utils.URLUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This provider maps a dynamic URL to a API
 * and maintains a cache of Api objects so we can use the same object per domain.
 *
 * This can be used to reuse OkHttp connections for the same domain.
 */
class ApiProvider {

    private final ApiCache cache = new ApiCache();
    private final String domain;
    private final String scheme;
    private final OkHttpClient okClient;
    private final Map<Type, Object> typeAdapters;

    ApiProvider(String domain, String scheme, OkHttpClient okClient, Map<Type, Object> typeAdapters) {
        this.domain = domain;
        this.scheme = scheme;
        this.okClient = okClient;
        // A null adapter map is replaced with an empty one, so newApi can iterate without a null
        // check.
        this.typeAdapters = typeAdapters == null ? new HashMap<>() : typeAdapters;
    }

    <T> T api(String identifier, Class<T> clazz) {
        // The base URL depends on the identifier
        final String baseUrl = URLUtil.buildURLFromSchemeDomainAndIdentifier(scheme, domain, identifier);

        // The lookup is keyed by both interface and URL. On a miss, the implementation is built
        // once and stored, so later calls with the same identifier get the cached object.
        T api = cache.get(clazz, baseUrl);
        if (api == null) {
            api = newApi(clazz, baseUrl);
            cache.put(clazz, baseUrl, api);
        }

        return api;
    }

    /**
     * Returns a fresh CookieMonster on every call, bound to the same domain and scheme as the
     * APIs.
     */
    CookieMonster cookieMonster() {
        return new CookieMonster(domain, scheme);
    }

    /**
     * Each new implementation gets its own Gson, built with every registered type adapter.
     */
    private <T> T newApi(Class<T> clazz, String baseUrl) {
        final GsonBuilder gsonBuilder = new GsonBuilder();

        for (Map.Entry<Type, ?> entry: typeAdapters.entrySet()) {
            gsonBuilder.registerTypeAdapter(entry.getKey(), entry.getValue());
        }

        GsonProvider gsonProvider = new GsonProvider(gsonBuilder, new JsonParser());

        // StringConverterFactory is added before Gson, so Retrofit asks it first and falls back to
        // Gson for types it declines. The RxJava adapter allows Observable-style return types
        // alongside Call.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okClient)
                .addConverterFactory(StringConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gsonProvider.getGsonInstance()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(clazz);
    }
}
