/*
 * Plain data holder for a product and platform's version rules: a minimum version, a blacklist of
 * version strings and string options. The class declares no setters or constructor, so values can
 * only be read through its getters.
 */
package com.lorroza.android.squarespaceapi.version.model;

import java.util.List;
import java.util.Map;

public class VersionMetadata {
    private String productName;
    private String platformName;
    private String minimumVersion;
    private List<String> blacklist;
    private Map<String, String> options;

    public String getProductName() {
        return productName;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getMinimumVersion() {
        return minimumVersion;
    }

    public List<String> getBlacklist() {
        return blacklist;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
