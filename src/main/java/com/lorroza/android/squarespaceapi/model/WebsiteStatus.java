/*
 * Mutable wrapper around a single SiteStatus, with equality and hashing based only on that value.
 */
package com.lorroza.android.squarespaceapi.model;

public class WebsiteStatus {

    public WebsiteStatus(SiteStatus value) {
        this.value = value;
    }

    SiteStatus value;

    public SiteStatus getValue() {
        return value;
    }

    public void setValue(SiteStatus value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebsiteStatus that = (WebsiteStatus) o;

        // Enum constants are singletons, so an identity comparison is enough; two wrappers holding
        // null are equal.
        if (value != that.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, which stays consistent with equals treating two nulls as
        // equal.
        return value != null ? value.hashCode() : 0;
    }
}
