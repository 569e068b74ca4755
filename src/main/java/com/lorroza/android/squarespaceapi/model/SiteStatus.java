/*
 * Maps numeric site status codes to constants for Gson and for fromCode/value(), and groups some
 * of them as active. isActive checks membership in a fixed, unmodifiable EnumSet.
 */
package com.lorroza.android.squarespaceapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum SiteStatus {

    @SerializedName("1")EXPIRED(1),
    @SerializedName("2")PASTDUE(2),
    @SerializedName("3")TRIAL(3),
    @Deprecated
    @SerializedName("4")BETA(4),
    @SerializedName("5")REMOVED(5),
    @SerializedName("6")INTERNAL(6),
    @SerializedName("7")COMPED(7),
    @SerializedName("8")PAID(8),
    /**
     * Codes skip 9 and 10, so fromCode(9) throws.
     */
    @SerializedName("11")V5_LINKED(11),
    @SerializedName("12")ACTIVE_PARKING_PAGE(12);

    /**
     * EXPIRED, BETA and REMOVED fall outside the set and return false; a null argument also
     * returns false, because EnumSet.contains(null) is false.
     */
    public static boolean isActive(SiteStatus value) {
        return activeStatuses.contains(value);
    }

    /**
     * Declared after isActive, but it is assigned during class initialization, after the constants
     * exist and before any outside call.
     */
    private static final Set<SiteStatus> activeStatuses =
            Collections.unmodifiableSet(EnumSet.of(PASTDUE, TRIAL, INTERNAL, COMPED, PAID, V5_LINKED, ACTIVE_PARKING_PAGE));

    private final int code;

    private SiteStatus(int code) {
        this.code = code;
    }

    public Integer value() {
        return this.code;
    }

    /**
     * Linear scan over the constants: fromCode(8) gives PAID, and an unmatched code throws
     * IllegalArgumentException.
     */
    public static SiteStatus fromCode(int code) {
        for(SiteStatus v : values()) {
            if(v.code == code) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown code: " + code);
    }

}
