package com.lorroza.android.squarespaceapi.utils;

public class URLUtil {

    /**
     * Builds a url of the following format from the given scheme (http or https), domain and identifier: <br><br>
     *
     * {scheme}://{identifier}.{domain}
     *
     * @param scheme The given scheme
     * @param domain The given domain
     * @param identifier The given identifier
     * @return The built URL
     */
    public static String buildURLFromSchemeDomainAndIdentifier(String scheme, String domain, String identifier) {
        if (identifier != null && !identifier.isEmpty()) {
            return scheme + "://" + identifier + "." + domain;
        } else {
            return scheme + "://" + domain;
        }
    }

    /**
     * Given a host, split it up by "." and return the first token. If the host has fewer than three parts,
     * it will return null.
     * <p/>
     * It is expected to use this function to take a host name that is of the format,
     * sub-domain.domain.example.
     * <p/>
     * Input  : www-stage.site.example
     * Output : www-stage
     * <p/>
     * Input  : www.sample.example
     * Output : www
     * <p/>
     * Input  : www-stage.example
     * Output : null
     */
    public static String getSubDomainFromHost(String host) {
        if (host != null) {
            // split takes a regex, so the dot must be escaped. Trailing empty parts are dropped,
            // so "a.b." yields two parts.
            String[] urlParts = host.split("\\.");

            // Two-part hosts such as "site.example" return null, not "site".
            if (urlParts.length >= 3) {
                return urlParts[0];
            }
        }

        return null;
    }

}
