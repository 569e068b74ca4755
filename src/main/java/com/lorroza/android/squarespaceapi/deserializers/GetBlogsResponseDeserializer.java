/*
 * Turns a JSON object into a GetBlogsResponse. Three top-level boolean flags go to the
 * constructor. Then every value in the "blogs" object is handed back to Gson's context to become a
 * ContentCollection and is appended with addBlog.
 */
package com.lorroza.android.squarespaceapi.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorroza.android.squarespaceapi.model.ContentCollection;
import com.lorroza.android.squarespaceapi.responses.GetBlogsResponse;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

/**
 * Deserializer for GetBlogsResponse instances
 */
public class GetBlogsResponseDeserializer implements JsonDeserializer<GetBlogsResponse> {

    @Override
    public GetBlogsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        if (!json.isJsonObject()) {
            throw new JsonParseException("Expected object for GetBlogsResponse.");
        }

        JsonObject jsonObject = json.getAsJsonObject();
        // If a key is missing, get returns null, so each of these three lines fails with a
        // NullPointerException instead of defaulting to false.
        boolean commentsEnabled = jsonObject.get("commentsEnabled").getAsBoolean();
        boolean commentsEnabledByDefault = jsonObject.get("commentsEnabledByDefault").getAsBoolean();
        boolean markdownMode = jsonObject.get("markdownMode").getAsBoolean();

        GetBlogsResponse result = new GetBlogsResponse(commentsEnabled, commentsEnabledByDefault, markdownMode);
        Set<Map.Entry<String,JsonElement>> blogs = jsonObject.getAsJsonObject("blogs").entrySet();
        // The keys of the "blogs" map are ignored; only the values are used, added in the order
        // Gson's entry set yields them. Each value must be an object, or getAsJsonObject throws.
        for (Map.Entry<String,JsonElement> blog : blogs) {
            JsonObject blogAsJson = blog.getValue().getAsJsonObject();
            ContentCollection contentCollection = context.deserialize(blogAsJson, ContentCollection.class);
            result.addBlog(contentCollection);
        }

        return result;
    }
}
