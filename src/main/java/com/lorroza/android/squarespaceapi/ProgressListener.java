package com.lorroza.android.squarespaceapi;

/**
 * Told how far an upload has got; a cancelled listener stops the upload.
 */
public interface ProgressListener {

    /**
     * @param progress the fraction sent so far, from 0 to 1
     */
    void update(double progress);

    boolean isCancelled();
}
