/*
 * Wraps a list of sites returned as results.
 */
package com.lorroza.android.squarespaceapi.responses;

import com.lorroza.android.squarespaceapi.Site;

import java.util.List;

public class GetSitesResponse {

    /**
     * Never assigned in this class, so getResults gives null unless it is filled from outside.
     */
    private List<Site> results;

    public List<Site> getResults() {
        return results;
    }
}
