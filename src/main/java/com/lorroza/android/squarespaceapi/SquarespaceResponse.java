/*
 * Wraps a response body in one of four shapes: a JSON array, a JSON object, plain text, or
 * nothing. Each from() factory sets exactly one field and leaves the others null, and fromEmpty
 * sets none.
 */
package com.lorroza.android.squarespaceapi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parsed response body: a JSON array, a JSON object, raw text, or nothing.
 */
class SquarespaceResponse {

    private final JSONArray jsonArray;
    private final JSONObject jsonObject;
    private final String text;

    static SquarespaceResponse fromEmpty() {
        return new SquarespaceResponse(null, null, null);
    }

    static SquarespaceResponse from(JSONArray jsonArray) {
        return new SquarespaceResponse(jsonArray, null, null);
    }

    static SquarespaceResponse from(JSONObject jsonObject) {
        return new SquarespaceResponse(null, jsonObject, null);
    }

    static SquarespaceResponse from(String text) {
        return new SquarespaceResponse(null, null, text);
    }

    /**
     * Private so that instances come only from the factories, which keeps at most one field
     * non-null.
     */
    private SquarespaceResponse(JSONArray jsonArray, JSONObject jsonObject, String text) {
        this.jsonArray = jsonArray;
        this.jsonObject = jsonObject;
        this.text = text;
    }
}
