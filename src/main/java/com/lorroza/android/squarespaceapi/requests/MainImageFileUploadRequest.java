/*
 * Extends the image upload request with the ids of the collection and item whose main image is
 * being uploaded. Its builder keeps its own request instance and overrides every inherited builder
 * method, so chained calls return MainImageBuilder and all values land on the subclass object that
 * build returns.
 */
package com.lorroza.android.squarespaceapi.requests;

import com.lorroza.android.squarespaceapi.ProgressListener;

import java.io.File;

/**
 * Holds data about a new file upload to be performed as the main image of an item in a collection.
 */
public final class MainImageFileUploadRequest extends ImageFileUploadRequest {

    private String collectionId;
    private String itemId;

    /**
     * Private, so instances come only from MainImageBuilder, which as a nested class can still
     * call it.
     */
    private MainImageFileUploadRequest() {}

    public String getCollectionId() {
        return collectionId;
    }

    public String getItemId() {
        return itemId;
    }

    public static class MainImageBuilder extends Builder {

        /**
         * Hides the inherited request field, so the overrides below and build work on this
         * instance rather than the one the base Builder creates.
         */
        private final MainImageFileUploadRequest request = new MainImageFileUploadRequest();

        public MainImageBuilder withCollectionId(String collectionId) {
            request.collectionId = collectionId;
            return this;
        }

        public MainImageBuilder withItemId(String itemId) {
            request.itemId = itemId;
            return this;
        }

        @Override
        public MainImageFileUploadRequest build() {
            return request;
        }

        /**
         * Overridden to write into this builder's own request and to keep the MainImageBuilder
         * type in the chain, so withCollectionId can still follow.
         */
        @Override
        public MainImageBuilder hasFileName(String filename) {
            request.setFileName(filename);
            return this;
        }

        @Override
        public MainImageBuilder withFile(File file) {
            request.setFile(file);
            return this;
        }

        @Override
        public MainImageBuilder withImageType(String type) {
            request.setType(type);
            return this;
        }

        @Override
        public MainImageBuilder withListener(ProgressListener listener) {
            request.setListener(listener);
            return this;
        }

        @Override
        public MainImageBuilder withNumberOfUpdates(int numberOfUpdates) {
            request.setNumberOfUpdates(numberOfUpdates);
            return this;
        }
    }
}
