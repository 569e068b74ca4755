/*
 * Holds a parsed response body as either a JSON array or a JSON object; each factory method sets
 * one and leaves the other null, so callers read the getter that matches how they asked getBody to
 * parse.
 */
package com.lorroza.android.squarespaceapi;

import org.json.JSONArray;
import org.json.JSONObject;

class JSONResponse {

    private final JSONArray jsonArray;
    private final JSONObject jsonObject;

    public static JSONResponse from(JSONObject jsonObject) {
        return new JSONResponse(null, jsonObject);
    }

    public static JSONResponse from(JSONArray jsonArray) {
        return new JSONResponse(jsonArray, null);
    }

    private JSONResponse(JSONArray jsonArray, JSONObject jsonObject) {
        this.jsonArray = jsonArray;
        this.jsonObject = jsonObject;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
