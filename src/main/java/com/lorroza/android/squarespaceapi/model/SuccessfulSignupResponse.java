/*
 * Immutable result of a successful signup. It carries the created member account, the site, a
 * secure auth token and a login URL. All four are fixed in the constructor and read back through
 * getters.
 */
package com.lorroza.android.squarespaceapi.model;

import com.lorroza.android.squarespaceapi.Site;

public class SuccessfulSignupResponse {

    private final MemberAccount account;
    private final Site website;
    private final String secureAuthToken;
    private final String loginUrl;

    /**
     * Stores the arguments as given, with no null checks, so any of them may be null.
     */
    public SuccessfulSignupResponse(MemberAccount account, Site website, String secureAuthToken, String loginUrl) {
        this.account = account;
        this.website = website;
        this.secureAuthToken = secureAuthToken;
        this.loginUrl = loginUrl;
    }

    public MemberAccount getAccount() {
        return account;
    }

    public Site getWebsite() {
        return website;
    }

    public String getSecureAuthToken() {
        return secureAuthToken;
    }

    public String getLoginUrl() {
        return loginUrl;
    }
}
