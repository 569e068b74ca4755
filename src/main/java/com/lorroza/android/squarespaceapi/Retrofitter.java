package com.lorroza.android.squarespaceapi;

public class Retrofitter {

    private final ApiProvider provider;

    public Retrofitter(ApiProvider provider) {
        this.provider = provider;
    }

    /**
     * The lookup is passed straight to the ApiProvider, with no caching or checks added.
     */
    public <T> T api(String id, Class<T> clazz) {
        return this.provider.api(id, clazz);
    }
}
