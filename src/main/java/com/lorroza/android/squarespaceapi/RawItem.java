package com.lorroza.android.squarespaceapi;

import com.lorroza.android.squarespaceapi.model.ContentItem;

/**
 * A content item together with its source JSON (null for a new item) and its body, the body
 * being the text of a JSON object.
 */
public class RawItem {

    private final String json;
    private final String body;
    private final ContentItem item;

    public RawItem(String json, String body, ContentItem item) {
        this.json = json;
        this.body = body;
        this.item = item;
    }

    public String getJson() {
        return json;
    }

    public String getBody() {
        return body;
    }

    public ContentItem getItem() {
        return item;
    }
}
