/*
 * Static helpers build query parameter lists and JSON request bodies. newGetItemsParams puts the
 * collection id, a comma-joined workflow state and the pager's parameters into one list. The save
 * body is made by serializing the item with Gson and then patching in properties, some taken from
 * the item's stored raw JSON with fallbacks. The signup body is a plain Gson serialization of a
 * SignupRequest.
 */
package com.lorroza.android.squarespaceapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.squarespaceapi.model.SignupRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

/**
 * Builds request bodies and parameters for API calls.
 */
class SquarespaceRequestBuilder {

    private static final Logger LOG = new Logger(SquarespaceRequestBuilder.class);

    private SquarespaceRequestBuilder() {
    }

    static List<NameValuePair> newGetItemsParams(String collectionId, List<Integer> workflowStates, RangePager pager) {
        // Joins the states into one value, so [1, 4] becomes "1,4".
        String workflowState = StringUtils.join(workflowStates, ',');
        List<NameValuePair> params = new ArrayList<>();
        params.add(RequestUtils.newParam("collectionId", collectionId));
        params.add(RequestUtils.newParam("workflowState", workflowState));
        params.addAll(RequestUtils.newPageParams(pager));
        return params;
    }

    static RequestBody buildNewSaveRequestBodyFromRawItem(RawItem rawItem) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String itemJson = gson.toJson(rawItem.getItem());
        // Converts the stored body into a JsonElement so it is nested as JSON under "body" instead
        // of being written as a quoted string.
        JsonElement bodyElement = gson.fromJson(rawItem.getBody(), JsonElement.class);
        // Re-reads the serialized item as a JsonObject so properties can be added or overwritten
        // before the final serialization.
        JsonObject item = gson.fromJson(itemJson, JsonObject.class);
        // addedOn takes the item's publishOn value and replaces any addedOn that serialization
        // produced.
        item.addProperty("addedOn", rawItem.getItem().getPublishOn());

        item.add("body", bodyElement);

        //set required default json attrs
        item.addProperty("recordType", 1);
        item.addProperty("isClient", true);

        // Each value comes from the item's raw JSON when that JSON has the key; otherwise
        // displayIndex falls back to 0, unsaved to false and customContent to null.
        item.add("displayIndex", getValueFromJsonString(rawItem.getJson(), "displayIndex", new JsonPrimitive(0)));
        item.add("customContent", getValueFromJsonString(rawItem.getJson(), "customContent", null));
        item.add("unsaved", getValueFromJsonString(rawItem.getJson(), "unsaved", new JsonPrimitive(false)));

        item.add("excerpt", rawItem.getItem().getExcerpt());

        item.add("shareStates", rawItem.getItem().getShareStates());
        // No charset is named, so OkHttp encodes the string as UTF-8.
        return RequestBody.create(MediaType.parse("application/json"), gson.toJson(item));
    }

    public static RequestBody buildSignupRequest(String firstName, String lastName, String email, String password, String cloneIdentifier) throws JSONException, UnsupportedEncodingException {
        SignupRequest signupRequest = new SignupRequest(firstName, lastName, email, password, cloneIdentifier);
        return RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(signupRequest));
    }

    /**
     * Returns the fallback when json is null, malformed, not an object, or lacks the key; a key
     * whose value is JSON null yields JsonNull, not the fallback. For example, {"displayIndex":3}
     * gives 3 for displayIndex, while "[1]" gives the fallback.
     */
    private static JsonElement getValueFromJsonString(String json, String key, JsonPrimitive primitive) {
        JsonElement element = primitive;
        if (json != null) {
            JsonElement parsed;
            try {
                parsed = new JsonParser().parse(json);
            } catch (JsonParseException e) {
                // malformed json keeps the default value
                parsed = null;
            }
            if (parsed != null && parsed.isJsonObject()) {
                JsonObject jsonObject = parsed.getAsJsonObject();
                if (jsonObject.has(key)) {
                    element = jsonObject.get(key);
                }
            }
        }

        return element;
    }
}
