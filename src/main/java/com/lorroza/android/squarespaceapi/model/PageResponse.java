package com.lorroza.android.squarespaceapi.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list: its "results" and its "pagination" details.
 */
public class PageResponse<T> {

    private List<T> results = new ArrayList<>();
    private JsonObject pagination;

    /**
     * Returns the live list.
     */
    public List<T> getResults() {
        return results;
    }

    public void setPagination(JsonObject pagination) {
        this.pagination = pagination;
    }
}
