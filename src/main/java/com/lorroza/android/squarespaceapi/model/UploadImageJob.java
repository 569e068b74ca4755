package com.lorroza.android.squarespaceapi.model;

/**
 * The processing job of an uploaded image.
 */
public class UploadImageJob {

    private JobStatus status;

    public JobStatus getStatus() {
        return status;
    }
}
