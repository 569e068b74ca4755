/*
 * Opens a named asset through the AssetManager and passes every read, available and close call
 * straight to that stream, so the bytes come out exactly as stored.
 */
package com.lorroza.android.commons.internal;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset as it is stored: nothing is decoded.
 */
public class XoredAssetInputStream extends InputStream {

    private final InputStream in;

    /**
     * The asset is opened here, so a missing asset makes the constructor throw IOException; the
     * caller must close the stream.
     */
    public XoredAssetInputStream(AssetManager assetManager, String assetName) throws IOException {
        in = assetManager.open(assetName);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Bulk reads go straight to the wrapped stream instead of InputStream's one-byte-at-a-time
        // default.
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
