/*
 * Builds a RawItem that keeps the raw text of the whole item JSON and of its "body" object,
 * alongside a ContentItem parsed from the same JSON through Gson's context.
 */
package com.lorroza.android.squarespaceapi.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorroza.android.squarespaceapi.RawItem;
import com.lorroza.android.squarespaceapi.model.ContentItem;

import java.lang.reflect.Type;

/**
 * Deserializer for RawItem models from network responses.
 */
public class RawItemDeserializer implements JsonDeserializer<RawItem> {
    @Override
    public RawItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        if (!json.isJsonObject()) {
            throw new JsonParseException("RawItemDeserializer: provided JSON is not a valid JSON object.");
        }

        // "body" must be present and an object; otherwise get returns null or getAsJsonObject
        // throws.
        JsonObject body = json.getAsJsonObject()
                .get("body").getAsJsonObject();

        // The full object is parsed here, not just body, so ContentItem sees every top-level
        // field.
        ContentItem item = context.deserialize(json, ContentItem.class);

        return new RawItem(json.toString(), body.toString(), item);
    }
}
