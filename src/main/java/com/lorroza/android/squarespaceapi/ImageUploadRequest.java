/*
 * Holds one image upload in memory, filled through Builder and read through the getters. The
 * builder sets the filename, data, listener and update count. It has no setters for collectionId
 * or itemId, so those stay null in any request it builds.
 */
package com.lorroza.android.squarespaceapi;

/**
 * An image upload whose data is held in memory.
 */
public class ImageUploadRequest {

    private String filename;
    private byte[] data;
    private ProgressListener listener;
    /**
     * Zero unless the builder sets it. Listener and data likewise stay null when not set.
     */
    private int numberOfUpdates;
    private String collectionId;
    private String itemId;

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }

    public ProgressListener getListener() {
        return listener;
    }

    public int getNumberOfUpdates() {
        return numberOfUpdates;
    }

    /**
     * Null unless the image belongs to a collection.
     */
    public String getCollectionId() {
        return collectionId;
    }

    /**
     * Null unless the image replaces an existing item.
     */
    public String getItemId() {
        return itemId;
    }

    public static class Builder {

        /**
         * The builder writes straight into this single instance, and build() returns it without a
         * copy. Setting a value after build() therefore changes the request that was already
         * returned.
         */
        private final ImageUploadRequest request = new ImageUploadRequest();

        public Builder filename(String filename) {
            request.filename = filename;
            return this;
        }

        public Builder data(byte[] data) {
            request.data = data;
            return this;
        }

        public Builder listener(ProgressListener listener) {
            request.listener = listener;
            return this;
        }

        public Builder numberOfUpdates(int numberOfUpdates) {
            request.numberOfUpdates = numberOfUpdates;
            return this;
        }

        public ImageUploadRequest build() {
            return request;
        }
    }
}
