/*
 * Maps numeric job status codes 1 to 6 onto constants. Gson uses the codes, written as strings,
 * when serializing, and code uses them through value() and valueOf(int).
 */
package com.lorroza.android.squarespaceapi.model;

import com.google.gson.annotations.SerializedName;

/*
 * <pre><code>
                Status:
                    1       Waiting
                    2       Processing
                    3       Success
                    4       Failure
                    5       Canceled
                    6       Scheduled
 * </code></pre>
 */
public enum JobStatus {
    /**
     * Gson writes and reads each constant as the string "1" to "6" rather than as its name.
     */
    @SerializedName("1")
    WAITING(1),
    @SerializedName("2")
    PROCESSING(2),
    @SerializedName("3")
    SUCCESS(3),
    @SerializedName("4")
    FAILURE(4),
    @SerializedName("5")
    CANCELED(5),
    @SerializedName("6")
    SCHEDULED(6),;

    private final int code;

    private JobStatus(int code) {
        this.code = code;
    }

    /**
     *
     * @return code value
     */
    public Integer value() {
        return this.code;
    }

    /**
     * Overloads Enum's valueOf(String) and scans the constants in turn: valueOf(3) returns
     * SUCCESS, while 0 or 7 throws IllegalArgumentException.
     */
    public static JobStatus valueOf(int code) {
        for (JobStatus v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        throw new IllegalArgumentException("Code " + code + " is not a valid value for JobStatus.");
    }

}
