/*
 * Streams an image file from disk as an OkHttp request body in 4096-byte chunks. It reports
 * progress to the request's listener and stops early when the listener reports cancellation. The
 * declared length comes from the request's file size, not from the file itself.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.commons.util.IoUtils;
import com.lorroza.android.squarespaceapi.requests.ImageFileUploadRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class NotifyingStreamedTypedMediaOutput extends RequestBody {

    private static final int BUFFER_SIZE = 4096;
    private final String mimeType;
    private long bytesTransferred;
    private long nextMileStone;
    private final ImageFileUploadRequest imageFileUploadRequest;

    public NotifyingStreamedTypedMediaOutput(String mimeType,
                                             ImageFileUploadRequest request) {
        this.mimeType = mimeType;
        this.bytesTransferred = 0;
        this.nextMileStone = 0;
        this.imageFileUploadRequest = request;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mimeType);
    }

    @Override
    public long contentLength() throws IOException {
        return imageFileUploadRequest.getFileSize();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        InputStream in = new FileInputStream(imageFileUploadRequest.getFile());

        long size = contentLength();
        int numberOfUpdates = imageFileUploadRequest.getNumberOfUpdates();
        // Progress is reported each time the written total passes a milestone spaced size /
        // numberOfUpdates apart. For a 10000-byte file and 4 updates the step is 2500, so after
        // reads ending at 4096, 8192 and 10000 bytes it reports 0.4096, 0.8192 and 1.0.
        long bytesPerUpdate = size / numberOfUpdates;

        // A second write of the body (a retry or redirect) counts from the start again.
        bytesTransferred = 0;
        nextMileStone = bytesPerUpdate;

        try {
            // Cancellation is checked before each read; once it is set, writing stops and the file
            // is still closed in the finally block.
            while (!imageFileUploadRequest.getListener().isCancelled()) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }

                sink.write(buffer, 0, read);
                bytesTransferred += read;

                if (bytesTransferred > nextMileStone) {
                    nextMileStone += bytesPerUpdate;
                    double progress = (double) bytesTransferred / size;
                    imageFileUploadRequest.getListener().update(progress);
                }
            }
        } finally {
            IoUtils.close(in);
        }
    }
}
