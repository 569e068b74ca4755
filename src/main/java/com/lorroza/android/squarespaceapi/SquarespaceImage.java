/*
 * Holds what is known about an uploaded image: its content item id, asset URL, processing job id,
 * and the item and job JSON. Only the content item id has a getter.
 */
package com.lorroza.android.squarespaceapi;

import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * An uploaded image: its content item id, asset URL and processing job.
 */
public class SquarespaceImage {

    private String contentItemId;
    private String url;
    private String imageProcessingJobId;
    private JsonObject itemJson;
    private JsonObject jobJson;

    public String getContentItemId() {
        return contentItemId;
    }

    public void setContentItemId(String contentItemId) {
        this.contentItemId = contentItemId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageProcessingJobId(String imageProcessingJobId) {
        this.imageProcessingJobId = imageProcessingJobId;
    }

    public void setItemJson(JsonObject itemJson) {
        this.itemJson = itemJson;
    }

    /**
     * Each org.json overload goes through JsonTranslator, so the item and job are stored as Gson
     * JsonObject trees whichever form the caller has.
     */
    public void setItemJson(JSONObject itemJson) {
        this.itemJson = JsonTranslator.convert(itemJson);
    }

    public void setJobJson(JsonObject jobJson) {
        this.jobJson = jobJson;
    }

    public void setJobJson(JSONObject jobJson) {
        this.jobJson = JsonTranslator.convert(jobJson);
    }
}
