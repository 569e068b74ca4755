package com.lorroza.android.commons.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

    private static final String TAG = IoUtils.class.getSimpleName();

    // Smallest copy buffer; a zero-length buffer would never reach end of stream
    private static final int MIN_BUFFER_SIZE = 8192;

    /**
     * Prevent instantiation
     */
    private IoUtils() {
    }

    /**
     * Creates or truncates dst and closes it even if the copy throws; inputStream is left open for
     * the caller.
     */
    public static void copy(InputStream inputStream, File dst) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(dst);
            copy(inputStream, outputStream);
        } finally {
            close(outputStream);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // The buffer is sized to available() but never below 8192 bytes: 20000 available gives a
        // 20000-byte buffer, and 0 gives 8192.
        byte[] data = new byte[Math.max(in.available(), MIN_BUFFER_SIZE)];
        int result;
        // Only -1 ends the loop, so a zero-byte read just tries again; neither stream is closed
        // here.
        while ((result = in.read(data, 0, data.length)) != -1) {
            out.write(data, 0 /* offset */, result);
        }
        out.flush();
    }
    
    /**
     * Accepts null, and close failures are only logged, so this can run in a finally block without
     * hiding the first exception.
     */
    public static void close (Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Warning. There was an error closing a file: " + e.getMessage());
            }
        }
    }

    /**
     * Extract an {@link InputStream} into a byte array.
     *
     * @param stream {@link InputStream}
     * @return The byte array of data.
     * @throws IOException
     */
    public static byte[] asBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            copy(stream, baos);
        } finally {
            close(baos);
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable here.
        return baos.toByteArray();
    }

    /**
     * Reads the whole {@link InputStream} as UTF-8 text; the stream is left open for the caller.
     */
    public static String asString(InputStream stream) throws IOException {
        return new String(asBytes(stream), "UTF-8");
    }
}
