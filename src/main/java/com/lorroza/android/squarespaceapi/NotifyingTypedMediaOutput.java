/*
 * Sends an in-memory image as an OkHttp request body, copying the request's byte array to the sink
 * in 4096-byte chunks. It reports progress to the request's listener until the data ends or the
 * listener reports cancellation.
 */
package com.lorroza.android.squarespaceapi;

import com.lorroza.android.commons.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

class NotifyingTypedMediaOutput extends RequestBody {

    private static final int BUFFER_SIZE = 4096;
    private final ImageUploadRequest req;
    private final String mimeType;
    private final byte[] bytes;
    private int bytesTransferred;
    private int nextMileStone;


    NotifyingTypedMediaOutput(String mimeType, ImageUploadRequest req) {
        this.mimeType = mimeType;
        // The request's array is kept as is, and both contentLength and writeTo use its length.
        this.bytes = req.getData();
        this.req = req;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mimeType);
    }

    @Override
    public long contentLength() throws IOException {
        return this.bytes.length;
    }

    public byte[] getData() {
        return this.bytes;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        byte[] buffer = new byte[BUFFER_SIZE];

        InputStream in = new ByteArrayInputStream(bytes);

        int size = this.bytes.length;
        // A second write of the body (a retry or redirect) counts from the start again.
        bytesTransferred = 0;
        nextMileStone = 0;

        try {
            while (!req.getListener().isCancelled()) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }

                sink.write(buffer, 0, read);
                bytesTransferred += read;
                // The first milestone is set after the first read, with a step of size /
                // numberOfUpdates. So 10000 bytes with 4 updates gives a step of 2500 and reports
                // of 0.4096, 0.8192 and 1.0. If the step is 0, the milestone stays 0 and every
                // chunk reports.
                if (nextMileStone == 0) {
                    nextMileStone = size / req.getNumberOfUpdates();
                }
                if (bytesTransferred > nextMileStone) {
                    nextMileStone = nextMileStone + size / req.getNumberOfUpdates();
                    double progress = (double) bytesTransferred / size;
                    req.getListener().update(progress);
                }
            }
        } finally {
            IoUtils.close(in);
        }
    }
}
