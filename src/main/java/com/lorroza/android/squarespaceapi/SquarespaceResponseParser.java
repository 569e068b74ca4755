/*
 * Parses HTTP responses from the Squarespace API into JSON and then into sites and member
 * accounts, and reads the crumb fields that Requester uses to retry a request. getBody is the
 * shared entry point: it reads the response stream to text and decides between object and array,
 * and the other methods work on its result or on JSON already extracted. Failures to read or parse
 * surface as RuntimeException.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.commons.util.IoUtils;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.commons.util.Utils;
import com.lorroza.android.squarespaceapi.model.MemberAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/**
 * For parsing API responses as {@link Site} objects!
 */
class SquarespaceResponseParser {

    private static final Logger LOG = new Logger(SquarespaceResponseParser.class);

    private SquarespaceResponseParser() {
    }


    /**
     * We "parse" the JSON Object stored in the {@link Response} body
     * and extract the sites from the {@link JSONArray} stored in "results".
     *
     * @return sites whose status value is 3, 6, 7 or 8
     */
    static List<Site> parseGetWebsitesResponse(Response response) {
        try {
            // A missing results array or any site lacking a required field fails the whole call,
            // since parseSites does not skip bad entries.
            return parseSites(getBody(response, false).getJsonObject().getJSONArray("results"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parse the member account out of an authentication check response.
     *
     * @param jsonObject response from authentication request
     */
    static MemberAccount parseCheckAuthenticationResponse(JSONObject jsonObject) {
        try {
            return parseMemberAccount(jsonObject.getJSONObject("member"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static JSONResponse getBody(Response response, boolean asArray) {
        String string = null;
        try {
            string = IoUtils.asString(response.getBody().in());
            // A body starting with [ gives the whole array when asArray is true, otherwise its
            // first element, which throws on an empty array; any other non-blank text must be a
            // JSON object; a blank body becomes an empty object, which hasCrumbFailure reads as no
            // crumb failure.
            if (Utils.isNotBlank(string)) {
                if (string.startsWith("[")) {
                    return asArray
                            ? JSONResponse.from(new JSONArray(string))
                            : JSONResponse.from(new JSONArray(string).getJSONObject(0));
                } else {
                    return JSONResponse.from(new JSONObject(string));
                }
            }
            else {
                return JSONResponse.from(new JSONObject());
            }
        }
        catch (JSONException e) {
            // Catches error returned by server that are not JSON Objects.
            LOG.error("Error parsing response: " + string);
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<Site> parseSites(JSONArray sitesJson) throws JSONException {
        List<Site> sites = new ArrayList<>();
        for (int i = 0; i < sitesJson.length(); i++) {
            JSONObject site = sitesJson.getJSONObject(i);
            String id = site.getString("id");
            String identifier = site.getString("identifier");
            String title = site.getString("siteTitle");
            // id, identifier, siteTitle and siteStatus.value are required and throw when missing;
            // primaryDomain is optional.
            int statusValue = site.getJSONObject("siteStatus").getInt("value");
            String primaryDomain = ResponseUtils.optString(site, "primaryDomain");
            LOG.debug(String.format("Parsed site. id: %s, identifier: %s, title: %s, status: %s", id, identifier, title, statusValue));

            // Only these four status values are kept; a site with status 4, for example, is parsed
            // and logged but not returned.
            if (statusValue == 3 || statusValue == 6 || statusValue == 7 || statusValue == 8) {
                sites.add(new Site(id, identifier, title, primaryDomain));
            }
        }
        return sites;
    }

    private static MemberAccount parseMemberAccount(JSONObject json) throws JSONException {
        MemberAccount account = new MemberAccount();
        account.setId(ResponseUtils.optString(json, "id"));
        account.setAvatarAssetUrl(ResponseUtils.optString(json, "avatarAssetUrl"));
        // Every member field is optional; createdOn defaults to 0 when absent.
        account.setCreatedOn(json.optLong("createdOn"));
        account.setEmail(ResponseUtils.optString(json, "email"));
        account.setDisplayName(ResponseUtils.optString(json, "displayName"));
        return account;
    }

    static boolean hasCrumbFailure(JSONObject response) {
        // Defaults to false, so a response without crumbFail is treated as having no crumb
        // failure.
        return response.optBoolean("crumbFail", false);
    }

    static String parseCrumb(JSONObject response) {
        try {
            // Called only after a crumb failure; a missing crumb becomes a RuntimeException, which
            // Requester wraps again and which ends the request instead of retrying.
            return response.getString("crumb");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
