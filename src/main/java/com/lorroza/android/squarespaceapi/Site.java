/*
 * Holds one site record that Gson fills from JSON. The SerializedName annotations map the JSON
 * keys id, siteTitle, siteStatus and websiteType onto differently named fields. SiteType turns the
 * JSON values "1" to "4" into constants and keeps the same number as an int, so valueOf(int) can
 * look it up. equals, hashCode and toString all cover the same nine fields, which keeps equal
 * sites hashing alike in sets and map keys.
 */
package com.lorroza.android.squarespaceapi;

import com.google.gson.annotations.SerializedName;
import com.lorroza.android.squarespaceapi.model.SiteStatus;

public class Site {

    public static enum SiteType {
        /**
         * Gson matches this constant by the annotation's string, not by the constant name, so a
         * JSON value of "1" becomes WEBSITE; the int passed to the constructor must stay in step
         * with it or valueOf(int) will disagree with deserialization.
         */
        @SerializedName("1")
        WEBSITE(1),

        @SerializedName("2")
        COVER_PAGE(2),

        @SerializedName("3")
        PARKING_PAGE(3),

        @SerializedName("4")
        COMMERCE(4);

        /**
         * Linear search over the constants that returns null, not an exception, for an unknown
         * number such as 0 or 5, so callers must null-check; this overloads, and does not replace,
         * the built-in valueOf(String).
         */
        public static SiteType valueOf(int value) {
            for (SiteType type : SiteType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }

        private final int value;

        private SiteType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }



    @SerializedName("id")
    public String websiteId;
    public String identifier;
    @SerializedName("siteTitle")
    public String title;
    public String primaryDomain;
    public String authenticUrl;
    @SerializedName("siteStatus")
    public SiteStatus websiteStatus;
    @SerializedName("websiteType")
    public SiteType siteType;
    /**
     * Primitive longs, so when a JSON key is absent they stay 0 rather than null.
     */
    public long createdOn;
    public long lastLogin;

    /**
     * Gson can use this no-arg constructor to create the instance before it sets the fields.
     */
    public Site() {
    }

    /**
     * Leaves authenticUrl, websiteStatus and siteType null and both timestamps at 0.
     */
    public Site(String websiteId, String identifier, String title, String primaryDomain) {
        this.websiteId = websiteId;
        this.identifier = identifier;
        this.title = title;
        this.primaryDomain = primaryDomain;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (o == null || getClass() != o.getClass()){
            return false;
        }

        Site site = (Site) o;

        if (createdOn != site.createdOn){
            return false;
        }
        if (lastLogin != site.lastLogin){
            return false;
        }
        // Null-safe comparison: two null fields count as equal, but null never equals a non-null
        // value.
        if (websiteId != null ? !websiteId.equals(site.websiteId) : site.websiteId != null){
            return false;
        }
        if (identifier != null ? !identifier.equals(site.identifier) : site.identifier != null){
            return false;
        }
        if (title != null ? !title.equals(site.title) : site.title != null){
            return false;
        }
        if (primaryDomain != null ? !primaryDomain.equals(site.primaryDomain) : site.primaryDomain != null){
            return false;
        }
        if (authenticUrl != null ? !authenticUrl.equals(site.authenticUrl) : site.authenticUrl != null){
            return false;
        }
        // Enum fields are compared by identity, which is enough because each constant exists once.
        if (websiteStatus != site.websiteStatus){
            return false;
        }
        return !(siteType != site.siteType);

    }


    @Override
    public int hashCode() {
        // Folds the same nine fields that equals compares, each step multiplying by 31, and counts
        // a null field as 0, so sites that are equal always produce equal hashes.
        int result = websiteId != null ? websiteId.hashCode() : 0;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (primaryDomain != null ? primaryDomain.hashCode() : 0);
        result = 31 * result + (authenticUrl != null ? authenticUrl.hashCode() : 0);
        result = 31 * result + (websiteStatus != null ? websiteStatus.hashCode() : 0);
        result = 31 * result + (siteType != null ? siteType.hashCode() : 0);
        // Folds the 64-bit value into 32 bits by XOR-ing its high half onto its low half; for
        // example, createdOn = 2^32 + 5 gives 1 ^ 5 = 4.
        result = 31 * result + (int) (createdOn ^ (createdOn >>> 32));
        result = 31 * result + (int) (lastLogin ^ (lastLogin >>> 32));
        return result;
    }


    @Override
    public String toString() {
        return "Site{" +
                "websiteId='" + websiteId + '\'' +
                ", identifier='" + identifier + '\'' +
                ", title='" + title + '\'' +
                ", primaryDomain='" + primaryDomain + '\'' +
                ", authenticUrl='" + authenticUrl + '\'' +
                ", websiteStatus=" + websiteStatus +
                ", siteType=" + siteType +
                ", createdOn=" + createdOn +
                ", lastLogin=" + lastLogin +
                '}';
    }
}
