/*
 * Decides whether an app version must be blocked, using metadata fetched through
 * VersionMetadataClient, and returns that decision with an optional store link. A version is
 * blocked when it sorts below the manifest's minimum version or is listed in its blacklist. An
 * empty app name, or any exception while fetching or comparing, yields the shared not-blocked
 * result, so errors never block the app.
 */
package com.lorroza.android.squarespaceapi.version;

import android.text.TextUtils;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.version.model.VersionMetadata;

public class VersionMetadataChecker {

    private static final Logger LOG = new Logger(VersionMetadataChecker.class);

    public static class VersionResult {

        public final boolean isBlacklisted;
        public final String storeUrl;

        public VersionResult(boolean isBlacklisted, String storeUrl) {
            this.isBlacklisted = isBlacklisted;
            this.storeUrl = storeUrl;
        }
    }

    /**
     * One immutable result shared by every fallback path.
     */
    private static final VersionResult NOT_BLACKLISTED_VERSION_RESULT = new VersionResult(false, null);

    private final VersionMetadataClient versionMetadataClient;

    public VersionMetadataChecker(VersionMetadataClient versionMetadataClient) {
        this.versionMetadataClient = versionMetadataClient;
    }

    public VersionResult isBlacklistedVersion(String versionName, String appName) throws SquarespaceAuthException {
        if (TextUtils.isEmpty(appName)) {
            LOG.error("VersionMetadataChecker error: AppName is null or empty");
            return NOT_BLACKLISTED_VERSION_RESULT;
        }

        try {
            // The app name is lower-cased before it becomes the product path segment.
            VersionMetadata versionMetadata = versionMetadataClient.getVersionMetadata(appName.toLowerCase());
            boolean blacklisted = isBlacklistedVersion(versionName, versionMetadata);

            // The store link comes from the "store-link" key of the options map, and is null when
            // there are no options.
            return new VersionResult(
                    blacklisted,
                    versionMetadata.getOptions() != null ? versionMetadata.getOptions().get("store-link") : null
            );
        } catch (Exception e) {
            // Also catches NumberFormatException from a non-numeric version part, so such versions
            // fall through to not blocked.
            LOG.error("Error - Version metadata checker", e);
        }

        return NOT_BLACKLISTED_VERSION_RESULT;
    }

    /**
     * Null metadata means not blocked; an empty minimum version passes the minimum check, leaving
     * only the blacklist test.
     */
    private boolean isBlacklistedVersion(String versionName, VersionMetadata versionMetadata) {
        return versionMetadata != null
                && (!isAboveOrEqualToMinimumVersion(
                versionName,
                TextUtils.isEmpty(versionMetadata.getMinimumVersion())
                        ? ""
                        : versionMetadata.getMinimumVersion())
                || versionMetadata.getBlacklist().contains(versionName));
    }

    /**
     * Compares dot-separated versions part by part as integers. For example, "2.3.1" against "2.4"
     * skips the shared "2", then 3 vs 4 gives false. "2.4.1" against "2.4" matches every shared
     * part, and the extra part makes it true.
     */
    protected boolean isAboveOrEqualToMinimumVersion(String versionName, String minimumVersionName) {
        if (TextUtils.isEmpty(minimumVersionName)) {
            return true;
        }

        String[] versionValues = versionName.split("\\.");
        String[] minimumVersionValues = minimumVersionName.split("\\.");

        // Skip the leading parts both versions share
        int index = 0;
        while (index < versionValues.length
                && index < minimumVersionValues.length
                && versionValues[index].equals(minimumVersionValues[index])) {
            index++;
        }

        // The first differing part is compared numerically, so "10" ranks above "9", unlike string
        // order.
        if (index < versionValues.length && index < minimumVersionValues.length) {
            int diff = Integer.valueOf(versionValues[index])
                    .compareTo(Integer.valueOf(minimumVersionValues[index]));
            return Integer.signum(diff) >= 0;
        }

        // Reached when one version is a prefix of the other, and the longer one wins. Equal
        // versions give 0 and pass, but "2.4" against "2.4.0" gives -1 and fails.
        int difference = versionValues.length - minimumVersionValues.length;
        return Integer.signum(difference) >= 0;
    }

}
