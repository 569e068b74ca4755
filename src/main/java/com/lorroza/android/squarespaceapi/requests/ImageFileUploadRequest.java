/*
 * Carries the inputs for one image upload: the file, its name, an image type string, a progress
 * listener and an update count. Values are set only through the nested Builder, since the setters
 * are package-private, and callers read them back through the getters.
 */
package com.lorroza.android.squarespaceapi.requests;

import com.lorroza.android.squarespaceapi.ProgressListener;

import java.io.File;

/**
 * Holds data about a new file upload to be performed.
 */
public class ImageFileUploadRequest {

    private String type;
    private String fileName;
    private File file;
    private int numberOfUpdates;
    private ProgressListener listener;

    public String getFileName() {
        return fileName;
    }

    public ProgressListener getListener() {
        return listener;
    }

    public int getNumberOfUpdates() {
        return numberOfUpdates;
    }

    /**
     * Reads the length from disk on each call, so it follows the file's current size, and it
     * throws NullPointerException if no file was set.
     */
    public long getFileSize() {
        return file.length();
    }

    public File getFile() {
        return file;
    }

    public String getType() {
        return type;
    }

    /**
     * Package-private so that only builders in this package can fill a request.
     */
    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void setFile(File file) {
        this.file = file;
    }

    void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    void setNumberOfUpdates(int numberOfUpdates) {
        this.numberOfUpdates = numberOfUpdates;
    }

    void setType(String type) {
        this.type = type;
    }

    public static class Builder {

        protected ImageFileUploadRequest request = new ImageFileUploadRequest();

        /**
         * Returns the same instance on every call, so builder calls made after build still change
         * the request already handed out.
         */
        public ImageFileUploadRequest build() {
            return request;
        }

        public Builder hasFileName(String filename) {
            request.setFileName(filename);
            return this;
        }

        public Builder withFile(File file) {
            request.setFile(file);
            return this;
        }

        public Builder withImageType(String type) {
            request.setType(type);
            return this;
        }

        public Builder withListener(ProgressListener listener) {
            request.setListener(listener);
            return this;
        }

        public Builder withNumberOfUpdates(int numberOfUpdates) {
            request.setNumberOfUpdates(numberOfUpdates);
            return this;
        }
    }
}
