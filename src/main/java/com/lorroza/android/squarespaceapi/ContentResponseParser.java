/*
 * Turns JSON from the page content API into model objects: collections, pages of raw items, single
 * saved items and uploaded images. Item parsing goes through parseRawItem, which keeps the item's
 * full JSON text, a separately extracted body and a typed ContentItem built by parseItem;
 * collection parsing goes through parseCollection. A missing required field surfaces as a
 * RuntimeException, except inside the collection and item loops, where a bad entry is logged and
 * skipped so the rest still parse.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.commons.util.AnalyticUtils;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.commons.util.Utils;
import com.lorroza.android.squarespaceapi.model.ContentCollection;
import com.lorroza.android.squarespaceapi.model.ContentItem;
import com.lorroza.android.squarespaceapi.model.PageResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For parsing stuff
 */
class ContentResponseParser {

    private static final Logger LOG = new Logger(ContentResponseParser.class);

    private ContentResponseParser() {}

    /**
     * Treats the whole response as one collection; a missing urlId is logged and then rethrown as
     * a RuntimeException.
     */
    static ContentCollection parseCopyCollectionResponse(JSONObject response) {
        try {
            return parseCollection(response);
        } catch (JSONException e) {
            AnalyticUtils.log(LOG, "Could not extract collectino from JSON: " + response, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Collections are resources in the PageContent API.
     */
    static List<ContentCollection> parseCollections(JSONObject body) {
        try {
            // Collections are returned as a JSON Object, with the name mapping to the collection
            List<ContentCollection> collections = new ArrayList<>();
            // A missing blogs object throws here and is rethrown unchecked; an object with no keys
            // gives null names and so an empty list.
            JSONObject collectionsJson = body.getJSONObject("blogs");
            JSONArray collectionNames = collectionsJson.names();
            if (collectionNames != null) {
                for (int i = 0; i < collectionNames.length(); i++) {
                    // Each collection is parsed on its own, so one bad entry, for example one
                    // without urlId, is logged and left out while the others are kept.
                    try {
                        String name = collectionNames.getString(i);
                        JSONObject collectionJson = collectionsJson.getJSONObject(name);
                        ContentCollection collection = parseCollection(collectionJson);
                        collections.add(collection);
                    }
                    catch (Exception e) {
                        String message = "Could not extract collection from JSON: " + collectionsJson;
                        AnalyticUtils.log(LOG, message, e);
                    }
                }
            }
            return collections;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the pagination details of the response, then parses each entry of the
     * "results" array into a {@link RawItem}. Entries that fail to parse are skipped.
     */
    static PageResponse<RawItem> parseGetItemsResponse(JSONObject response) {
        PageResponse<RawItem> pageResponse = new PageResponse<RawItem>();
        try {
            // Access the nextPagination, previousPagination, pagination details of the response.
            ResponseUtils.setParsedPagination(response, pageResponse);

            // Fetch the actual array of items from the body
            JSONArray itemJsons = response.getJSONArray("results");
            // A missing results array throws before this loop and fails the whole call; after
            // that, items that fail in parseRawItem are logged and skipped, so the page may hold
            // fewer results than the array.
            for (int i = 0; i < itemJsons.length(); i++) {
                try {
                    JSONObject itemJson = itemJsons.getJSONObject(i);
                    RawItem rawItem = parseRawItem(itemJson);
                    pageResponse.getResults().add(rawItem);
                }
                catch (Exception e) {
                    LOG.warn("Could not parse ContentItem from: " + response, e);
                }
            }
            return pageResponse;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static RawItem parseSaveItemResponse(JSONObject response) {
        return parseRawItem(response);
    }

    static SquarespaceImage parseSaveMediaResponse(JSONObject response) {
        try {
            JSONObject job = response.getJSONObject("job");
            JSONArray media = response.getJSONArray("media");
            // The last media entry is kept as the item JSON while the id and asset URL come from
            // the first; with one entry both are the same object, and an empty array throws and
            // becomes a RuntimeException.
            JSONObject itemRepresentation = media.getJSONObject(media.length() - 1);

            JSONObject mediaFirstItem = media.getJSONObject(0);
            SquarespaceImage squarespaceImage = new SquarespaceImage();
            squarespaceImage.setContentItemId(mediaFirstItem.getString("id"));
            squarespaceImage.setUrl(mediaFirstItem.getString("assetUrl"));
            squarespaceImage.setImageProcessingJobId(job.getString("id"));
            squarespaceImage.setItemJson(itemRepresentation);
            squarespaceImage.setJobJson(job);
            return squarespaceImage;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create an instance of a {@link RawItem} given a JSONObject representing a ContentItem!
     *
     * @param itemJson representing a ContentItem
     * @return RawItem from JSONObject
     */
    public static RawItem parseRawItem(JSONObject itemJson) {
        try {
            // The original JSON text is kept and the body is re-extracted from that text by
            // parseBody, so an item without a body object fails here even when parseItem succeeds.
            String json = itemJson.toString();
            ContentItem item = parseItem(itemJson);
            return new RawItem(json, parseBody(json), item);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     *
     * May return an empty set, but will never return null.
     */
    static Set<String> jsonArrayToSet(String jsonArray) {
        Set<String> set;
        // Example: the string ["a","b"] loses its quotes to become [a,b], the outer brackets are
        // cut to leave a,b, and split yields {a, b}; anything shorter than three characters, such
        // as [], gives an empty set.
        if (jsonArray == null || jsonArray.length() < 3) {
            // too short to hold any element between the brackets
            set = new HashSet<>();
        } else {
            String s = jsonArray.replace("\"", "");
            set = split(s.substring(1, s.length() - 1));
        }
        return set;
    }

    private static Set<String> split(String s) {
        // StringUtils.split treats runs of commas as one separator and drops empty tokens, but
        // does not trim, so elements keep any spaces that followed a comma.
        return Utils.isBlank(s)
                ? new HashSet<String>()
                : new HashSet<String>(Arrays.asList(StringUtils.split(s, ',')));
    }

    private static ContentCollection parseCollection(JSONObject json) throws JSONException {
        ContentCollection collection = new ContentCollection();
        collection.setId(json.optString("id"));
        collection.setWebsiteId(json.optString("websiteId"));
        collection.setTypeName(json.optString("typeName"));
        collection.setNavigationTitle(json.optString("navigationTitle"));
        collection.setEnabled(json.optBoolean("enabled"));
        collection.setCommentCount(json.optInt("commentCount"));
        // urlId is the one required field here; a missing value throws JSONException, while the
        // opt calls above default to an empty string, false or 0.
        collection.setUrlId(json.getString("urlId"));
        collection.setDemo(json.optBoolean("isDemoContent"));
        return collection;
    }

    private static ContentItem parseItem(JSONObject json) throws JSONException {
        // Without an author key the item still gets an Author object, just with no id or display
        // name set.
        ContentItem.Author author = new ContentItem.Author();
        // Sometimes the author object doesn't exist in the json response.
        if (json.has("author")) {
            JSONObject authorJson = json.getJSONObject("author");
            author.setId(authorJson.optString("id"));
            author.setDisplayName(authorJson.optString("displayName"));
        }
        ContentItem item = new ContentItem();
        item.setId(ResponseUtils.optString(json, "id"));
        item.setCollectionId(ResponseUtils.optString(json, "collectionId"));
        item.setAuthorId(ResponseUtils.optString(json, "authorId"));
        item.setCoverImageUrl(ResponseUtils.optString(json, "coverImageUrl"));
        item.setTitle(json.optString("title"));
        item.setWorkflowState(json.optInt("workflowState"));
        item.setUpdatedOn(json.optLong("updatedOn"));
        item.setPublishOn(json.optLong("publishOn"));
        // categories uses plain optString while tags uses ResponseUtils.optString; both strings go
        // through jsonArrayToSet, which returns an empty set for null or short input.
        item.setCategories(jsonArrayToSet(json.optString("categories")));
        item.setTags(jsonArrayToSet(ResponseUtils.optString(json, "tags")));
        item.setAuthor(author);
        item.setSystemDataId(ResponseUtils.optString(json, "systemDataId"));
        // commentState and commentCount are the only required item fields; if either is missing
        // parseItem throws and parseRawItem turns it into a RuntimeException.
        item.setCommentState(json.getInt("commentState"));
        item.setCommentCount(json.getInt("commentCount"));
        item.setStarred(json.optBoolean("starred"));
        item.setUrlId(ResponseUtils.optString(json, "urlId"));
        item.setSourceUrl(ResponseUtils.optString(json, "sourceUrl"));
        item.setPassthrough(json.optBoolean("passthrough"));
        item.setExcerpt(json.optJSONObject("excerpt"));
        return item;
    }

    /**
     * Output the "body" object of the JSON response.
     *
     * @param jsonString json response
     * @return json body response
     * @throws JSONException if parsing goes awry
     */
    private static String parseBody(String jsonString) throws JSONException {
        // The string is parsed again into a fresh JSONObject; getJSONObject throws when body is
        // absent or not an object.
        return new JSONObject(jsonString).getJSONObject("body").toString();
    }
}
