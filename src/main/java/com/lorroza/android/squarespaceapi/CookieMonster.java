/*
 * Keeps request cookies for one base domain in the process-wide default CookieManager. The static
 * initializer installs that manager with an accept-all policy if no default handler exists.
 * Callers name a context that becomes a subdomain prefix, so a crumb or auth token is stored and
 * looked up per host under the given scheme. All instances share the same store.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.commons.util.Utils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class CookieMonster {

    private final String domain;
    private final String scheme;

    static {
        // Runs once when the class loads, so the store exists before any instance reads or writes
        // cookies.
        setDefaultCookieManager();
    }

    public CookieMonster(String domain, String scheme) {
        this.domain = domain;
        this.scheme = scheme;
    }

    public static void setDefaultCookieManager() {
        // An existing default handler is left in place and never replaced here.
        if (CookieHandler.getDefault() == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }
    }

    public void setCrumbCookie(String context, String crumbData) {
        setCookie(context, "crumb", crumbData);
    }

    public void setAuthCookie(String context, String authCode) {
        // A blank token is skipped, which leaves any earlier auth cookie in the store.
        if (Utils.isNotBlank(authCode)) {
            setCookie(context, "secureauthtoken", authCode);
        }
    }

    void setCookie(String context, String key, String value) {
        addCookie(context, key, value);
    }

    public List<HttpCookie> getCookies() {
        return getCookieManager().getCookieStore().getCookies();
    }

    public String getCrumb(String context) {
        for (HttpCookie cookie : getCookies()) {
            // Matches the name and the exact domain: context "api" with base domain d looks only
            // for "api." + d. The first match is returned, or null if there is none.
            if (cookie.getName().equals("crumb") && getDomain(context).equals(cookie.getDomain())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    private void addCookie(String context, String key, String value) {
        String domain = getDomain(context);
        HttpCookie cookie = newCookie(key, value, domain);
        addCookie(cookie);
    }

    private void addCookie(HttpCookie cookie) {
        try {
            final URI baseUri = new URI(scheme + "://" + cookie.getDomain());
            getCookieManager().getCookieStore().add(baseUri, cookie);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private static HttpCookie newCookie(String key, String value, String domain) {
        HttpCookie cookie = new HttpCookie(key, value);
        cookie.setDomain(domain);
        // Path "/" makes the cookie apply to every path on that host.
        cookie.setPath("/");
        return cookie;
    }

    private String getDomain(String context) {
        // A null or empty context means the bare domain; otherwise context and domain are joined
        // with a dot.
        return (context == null || context.isEmpty()) ? domain : (context + "." + domain);
    }

    private static CookieManager getCookieManager() {
        return (CookieManager)CookieManager.getDefault();
    }

}
