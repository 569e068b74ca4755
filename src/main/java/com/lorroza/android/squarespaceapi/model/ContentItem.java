/*
 * A blog post or other content item, in the form Gson writes into save requests and reads from
 * replies. The fields carry their JSON names, so renaming one changes the wire format. Getters
 * exist only for id, collectionId, publishOn, excerpt and shareStates; the other fields have only
 * setters. Excerpt and shareStates are kept as Gson trees, so they travel as nested JSON.
 */
package com.lorroza.android.squarespaceapi.model;

import com.google.gson.JsonElement;
import com.lorroza.android.squarespaceapi.JsonTranslator;

import org.json.JSONObject;

import java.util.Set;

/**
 * A content item such as a blog post. Gson writes it into save requests under these field names
 * and reads it back from item responses.
 */
public class ContentItem {

    private String id;
    private String collectionId;
    private String authorId;
    private Author author;
    private String title;
    /**
     * This field is a primitive, so it is written as 0 when never set rather than left out as a
     * null would be.
     */
    private int workflowState;
    private long publishOn;
    /**
     * Like publishOn, this is an epoch-millisecond value and stays 0 until set.
     */
    private long updatedOn;
    /**
     * With Gson's default settings a null set is left out of the JSON entirely, while an empty set
     * is written as [].
     */
    private Set<String> categories;
    private Set<String> tags;
    private String systemDataId;
    private int commentState;
    private int commentCount;
    private boolean starred;
    private String urlId;
    private String sourceUrl;
    private String coverImageUrl;
    private boolean passthrough;
    /**
     * A JsonElement, so Gson embeds the excerpt as a JSON tree instead of a quoted string.
     */
    private JsonElement excerpt;
    /**
     * No setter exists here, so this field is only filled when Gson reads an item.
     */
    private JsonElement shareStates;

    /**
     * Null until the item has been saved.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 1 is published, 4 is a draft.
     */
    public void setWorkflowState(int workflowState) {
        this.workflowState = workflowState;
    }

    /**
     * Epoch milliseconds.
     */
    public long getPublishOn() {
        return publishOn;
    }

    public void setPublishOn(long publishOn) {
        this.publishOn = publishOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setCategories(Set<String> categories) {
        this.categories = categories;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void setSystemDataId(String systemDataId) {
        this.systemDataId = systemDataId;
    }

    public void setCommentState(int commentState) {
        this.commentState = commentState;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setUrlId(String urlId) {
        this.urlId = urlId;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    public JsonElement getExcerpt() {
        return excerpt;
    }

    /**
     * Kept as a Gson tree so that Gson can write it; a null excerpt stays null.
     */
    public void setExcerpt(JSONObject excerpt) {
        this.excerpt = JsonTranslator.convert(excerpt);
    }

    public JsonElement getShareStates() {
        return shareStates;
    }

    /**
     * The nested "author" object, carrying only the author's id and display name.
     */
    public static class Author {

        private String id;
        private String displayName;

        public void setId(String id) {
            this.id = id;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }
}
