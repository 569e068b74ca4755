/*
 * Hands out API instances from an ApiProvider and, within the package, sets cookies for a given id
 * through the provider's cookieMonster; each method only delegates.
 */
package com.lorroza.android.squarespaceapi;

public class Retrofitter {

    private final ApiProvider provider;

    public Retrofitter(ApiProvider provider) {
        this.provider = provider;
    }

    public <T> T api(String id, Class<T> clazz) {
        return this.provider.api(id, clazz);
    }

    void setCookie(String id, String name, String value) {
        provider.cookieMonster().setCookie(id, name, value);
    }

    void setAuthCookie(String id, String authToken) {
        provider.cookieMonster().setAuthCookie(id, authToken);
    }

    void setCrumbCookie(String id, String crumb) {
        provider.cookieMonster().setCrumbCookie(id, crumb);
    }
}
