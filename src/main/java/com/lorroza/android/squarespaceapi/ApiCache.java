/*
 * Caches one API instance per pair of service class and base URL. Both methods are synchronized on
 * the cache, so threads can share it.
 */
package com.lorroza.android.squarespaceapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Api instances keyed by service class and base URL.
 */
class ApiCache {

    private final Map<String, Object> apis = new HashMap<>();

    synchronized <T> T get(Class<T> clazz, String baseUrl) {
        // A pair that was never put gives null, because casting null succeeds.
        return clazz.cast(apis.get(key(clazz, baseUrl)));
    }

    synchronized <T> void put(Class<T> clazz, String baseUrl, T api) {
        apis.put(key(clazz, baseUrl), api);
    }

    /**
     * The class name and base URL are joined with a space, so the same service class with two base
     * URLs gets two entries.
     */
    private static String key(Class<?> clazz, String baseUrl) {
        return clazz.getName() + " " + baseUrl;
    }
}
