package com.lorroza.android.squarespaceapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A minimal wrapper around the two most common JSON libraries (GSON and
 * native) to minimize effort required for conversions between the two JSON
 * libraries:
 *
 * com.google.gson
 * org.json
 *
 */
public class JsonTranslator {

    private static final JsonParser jsonParser = new JsonParser();

    public static JsonObject convert(JSONObject o) {
        // Only this overload maps null to null. The other three dereference their argument.
        if (o == null) {
            return null;
        }
        // The conversion goes through the string form, so its cost grows with the size of the
        // document.
        JsonElement jsonElement = jsonParser.parse(o.toString());
        return jsonElement.getAsJsonObject();
    }

    public static JSONObject convert(JsonObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            // The checked JSONException is wrapped so callers need no try block.
            throw new RuntimeException(e);
        }
    }

    public static JsonArray convert(JSONArray jsonArray) {
        return jsonParser.parse(jsonArray.toString()).getAsJsonArray();
    }

    public static JSONArray convert(JsonArray gsonArray) {
        try {
            return new JSONArray(gsonArray.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
