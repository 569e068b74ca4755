/*
 * Turns Retrofit responses into body strings and SquarespaceResponse objects, and reads JSON
 * fields and pagination with null-aware helpers.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.commons.util.Utils;
import com.lorroza.android.squarespaceapi.model.PageResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

class ResponseUtils {

    private static final Logger LOG = new Logger(ResponseUtils.class);

    /**
     * A successful response yields the body object's toString; a failed one reads the error body
     * as text.
     */
    static String extractBody(Response response) throws IOException {
        return response.isSuccessful() ?
                response.body().toString() :
                response.errorBody().string();
    }

    static SquarespaceResponse fromBody(String body) {
        SquarespaceResponse squarespaceResponse;
        if (Utils.isBlank(body)) {
            squarespaceResponse = SquarespaceResponse.fromEmpty();
        } else {
            // Trimming keeps leading whitespace from hiding the first character, which picks the
            // parser: [ gives an array, < keeps markup as text, and a leading Error in any case
            // raises a RuntimeException. Anything else must parse as a JSON object.
            body = body.trim();
            try {
                if (body.startsWith("[")) {
                    squarespaceResponse = SquarespaceResponse.from(new JSONArray(body));
                } else if (body.startsWith("<")) {
                    squarespaceResponse = SquarespaceResponse.from(body);
                } else if (StringUtils.startsWithIgnoreCase(body, "Error")) {
                    throw new RuntimeException("Squarespace error: " + body);
                } else {
                    squarespaceResponse = SquarespaceResponse.from(new JSONObject(body));
                }
            } catch (JSONException e) {
                LOG.error("Error parsing response: " + body);
                throw new RuntimeException(e);
            }
        }

        return squarespaceResponse;
    }

    /**
     * Unlike JSONObject.optString, a missing key or a JSON null gives null.
     */
    static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * A missing pagination object gives null, which the converter passes through, so the page's
     * pagination is set to null.
     */
    static void setParsedPagination(JSONObject response, PageResponse<?> pageResponse) {
        pageResponse.setPagination(JsonTranslator.convert(response.optJSONObject("pagination")));
    }

}
