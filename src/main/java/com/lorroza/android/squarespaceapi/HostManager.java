/*
 * Chooses the host environment name, scheme and URL the client talks to, letting values saved in a
 * private preferences file override the defaults given to the constructor. set stores overrides
 * and can install a token through TokenManager, while reset removes all three keys and calls
 * clearAll on TokenManager. Each getter reads its key on every call, so a change applies at the
 * next call.
 */
package com.lorroza.android.squarespaceapi;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.commons.util.Utils;

public class HostManager {

    private static final Logger LOG = new Logger(HostManager.class);

    /**
     * Name of the private preferences file; each key below holds one override.
     */
    private static final String PREFERENCE_HOST = "host_preferences";
    private static final String PREFERENCE_HOST_ENVIRONMENT_NAME = "host_environment_name";
    private static final String PREFERENCE_HOST_SCHEME = "host_scheme";
    private static final String PREFERENCE_HOST_URL = "host_url";

    private final TokenManager tokenManager;
    private final SharedPreferences sharedPreferences;
    /**
     * Defaults returned whenever the matching stored value is missing or blank.
     */
    private final String hostEnvironmentName;
    private final String hostScheme;
    private final String hostUrl;

    HostManager(Application application, TokenManager tokenManager, String hostEnvironmentName, String hostScheme, String hostUrl) {
        this.tokenManager = tokenManager;
        this.sharedPreferences = application.getSharedPreferences(PREFERENCE_HOST, Context.MODE_PRIVATE);
        this.hostEnvironmentName = hostEnvironmentName;
        this.hostScheme = hostScheme;
        this.hostUrl = hostUrl;
    }

    /**
     * Each value is committed synchronously before the next one is written. A blank value is
     * stored, but the getters ignore it, so it acts as no override.
     */
    @SuppressLint("ApplySharedPref")
    public void set(
            String hostEnvironmentName, String hostScheme, String hostUrl, String overrideToken
    ) throws Exception {
        sharedPreferences.edit().putString(PREFERENCE_HOST_ENVIRONMENT_NAME, hostEnvironmentName).commit();
        sharedPreferences.edit().putString(PREFERENCE_HOST_SCHEME, hostScheme).commit();
        sharedPreferences.edit().putString(PREFERENCE_HOST_URL, hostUrl).commit();

        // A blank or missing token leaves the current token in place.
        if (!Utils.isBlank(overrideToken)) {
            tokenManager.setOAuthToken(overrideToken);
        }
    }

    /**
     * Removes the overrides so the getters return the constructor defaults again, and drops every
     * token through clearAll.
     */
    @SuppressLint("ApplySharedPref")
    public void reset() {
        sharedPreferences.edit().remove(PREFERENCE_HOST_ENVIRONMENT_NAME).commit();
        sharedPreferences.edit().remove(PREFERENCE_HOST_SCHEME).commit();
        sharedPreferences.edit().remove(PREFERENCE_HOST_URL).commit();
        tokenManager.clearAll();
    }

    public String getHostEnvironmentName() {
        String preferredHostEnvironmentName = sharedPreferences.getString(
                PREFERENCE_HOST_ENVIRONMENT_NAME, null
        );

        // The three getters share one rule: a stored non-blank value wins and is logged as a
        // warning on each read. For example, with nothing stored, the constructor's
        // hostEnvironmentName is returned.
        if (!Utils.isBlank(preferredHostEnvironmentName)) {
            LOG.warn("Overriding Host Environment Name to: " + preferredHostEnvironmentName);
        } else {
            preferredHostEnvironmentName = hostEnvironmentName;
        }

        return preferredHostEnvironmentName;
    }

    public String getHostScheme() {
        String preferredHostScheme = sharedPreferences.getString(
                PREFERENCE_HOST_SCHEME, null
        );

        if (!Utils.isBlank(preferredHostScheme)) {
            LOG.warn("Overriding Host Scheme to: " + preferredHostScheme);
        } else {
            preferredHostScheme = hostScheme;
        }

        return preferredHostScheme;
    }

    public String getHostUrl() {
        String preferredHostUrl = sharedPreferences.getString(
                PREFERENCE_HOST_URL, null
        );

        if (!Utils.isBlank(preferredHostUrl)) {
            LOG.warn("Overriding Host URL to: " + preferredHostUrl);
        } else {
            preferredHostUrl = hostUrl;
        }

        return preferredHostUrl;
    }
}
