/*
 * An event that the ORM persists as a table row: name, optional identifier, timestamp, JSON data
 * as text, and a retry count. The builder produces new events whose id is 0 and retry count is 0.
 * The staged interfaces only allow one of two ways to fill the data: a whole JSON object through
 * data(), or key/value attributes one at a time.
 */
package com.lorroza.android.tracker.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Event {

    /**
     * Stays 0 until the row is inserted. Retrier uses 0 to mean not yet stored.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField
    private String identifier;

    @DatabaseField
    private String authToken = "";

    @DatabaseField(canBeNull = false)
    private Date timestamp;

    @DatabaseField
    private String dataJson;

    @DatabaseField(canBeNull = false)
    private int retryCount;

    /**
     * Used by the ORM to create instances when reading rows.
     */
    protected Event() {}

    private Event(
            final String name,
            final String identifier,
            final Date timestamp,
            final String jsonData
    ) {
        this.name = name;
        this.identifier = identifier;
        this.timestamp = timestamp;
        this.dataJson = jsonData;
    }

    /**
     * Parses the stored text on every call, so each call returns a new object. Malformed text
     * raises an unchecked exception.
     */
    public JSONObject getData() {
        if (dataJson == null) {
            return null;
        }
        else {
            try {
                return new JSONObject(dataJson);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    protected String getDataJson() {
        return dataJson;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ " + name + " for " + identifier + " at: " + timestamp + "] data: " + dataJson;
    }

    /**
     * After data(), only build() is reachable; after addEventAttribute(), more attributes or
     * build() are reachable. So one builder chain cannot mix both ways of filling the data.
     */
    public interface EventBranchBuilder {
        EventBuildBuilder data(final JSONObject jsonObject);
        EventAttributeBuilder addEventAttribute(final String key, final Object value) throws JSONException;
    }

    public interface EventAttributeBuilder {
        EventAttributeBuilder addEventAttribute(final String key, final Object value) throws JSONException;
        Event build();
    }

    public interface EventBuildBuilder {
        Event build();
    }

    /**
     * The setters for name, identifier and timestamp return Builder, so they must come before the
     * first data or attribute call narrows the type.
     */
    public static class Builder implements EventBranchBuilder, EventAttributeBuilder, EventBuildBuilder {

        private String identifier;
        private String name;
        private JSONObject jsonObject = new JSONObject();
        /**
         * The default timestamp is the builder's creation time, not the time build() is called.
         */
        private Date timestamp = new Date();

        public Builder name (final String name) {
            this.name = name;
            return this;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder timestamp(final Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        @Deprecated
        public EventBuildBuilder data(final JSONObject jsonObject) {
            // A null argument becomes an empty object, and this replaces any earlier attributes.
            this.jsonObject = jsonObject != null ? jsonObject : new JSONObject();
            return this;
        }

        @Override
        public EventAttributeBuilder addEventAttribute(final String key, final Object value) throws JSONException {
            // A pair with a null key or value is skipped without error.
            if (key != null && value != null) {
                this.jsonObject.put(key, value);
            }
            return this;
        }

        @Override
        public Event build() {
            // With no data or attributes, the stored text is "{}".
            return new Event(this.name, this.identifier, this.timestamp, this.jsonObject.toString());
        }
    }
}
