/*
 * Lists the API environments an app can target, each with a display name, URL scheme and host.
 * Static helpers turn the list into display names in declaration order and look up a constant by
 * list position. They also build numbered QA labels and parse a constant name, falling back to
 * PRODUCTION when parsing fails.
 */
package com.lorroza.android.apienvironments;

import android.net.Uri;

import com.annimon.stream.Stream;
import com.lorroza.android.commons.util.Logger;

import java.util.List;

/**
 * An enum that represents different potential API environments that an app might
 * be talking to.
 */
public enum Environment {

    PRODUCTION("Production", "https", "lorroza.com"),
    STAGING("Staging", "https", "stage.platform.example"),
    DEVELOPMENT("Local Machine", "https", "dev.platform.example"),
    /**
     * The QA host holds a %d placeholder, which getHost returns unchanged.
     */
    QA("QA", "https", "qa%d.platform.example"),
    CUSTOM("Custom", "", "");

    private static final Logger LOG = new Logger(Environment.class);
    /**
     * Exclusive upper bound, so qaDisplayNames yields ten labels, "QA 1" through "QA 10".
     */
    private static final int QA_MAX_RANGE = 11;

    private String displayName;
    private String scheme;
    private String host;

    Environment(String displayName, String scheme, String host) {
        this.displayName = displayName;
        this.scheme = scheme;
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public String getUrl() {
        return new Uri.Builder().scheme(scheme).encodedAuthority(host).build().toString();
    }

    public String getScheme() {
        return scheme;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static List<String> displayNames() {
        return Stream.of(Environment.values()).map(Environment::getDisplayName).toList();
    }

    // Returns the enum at the passed int position.
    public static Environment enumAtPosition(int position) {
        // Positions follow declaration order, the same order displayNames uses, so index 1 is
        // STAGING. An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return Environment.values()[position];
    }

    public static List<String> qaDisplayNames() {
        return Stream.range(1, QA_MAX_RANGE).map(elem -> QA.getDisplayName() + " " + String.valueOf(elem)).toList();
    }

    public static Environment parseFromString(String environmentName) {
        Environment environment;
        try {
            // valueOf needs the constant name, such as "STAGING", not the display name "Staging".
            // A null or unknown name throws and lands in the catch.
            environment = Environment.valueOf(environmentName);
        } catch (Exception e) {
            LOG.error("Error parsing environment name: " + environmentName, e);
            environment = PRODUCTION;
        }
        return environment;
    }
}
