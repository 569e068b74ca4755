/*
 * One process-wide map from each AvailableTypeface constant to its loaded Typeface, shared by
 * TypefaceUtils so a font file is loaded only once per process.
 */
package com.lorroza.android.ui.typeface;

import android.graphics.Typeface;

import com.lorroza.android.ui.typeface.util.AvailableTypeface;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton cache of created typefaces.
 */
public class TypefaceCache {
    private static TypefaceCache instance = new TypefaceCache();
    /**
     * ConcurrentHashMap allows access from several threads but rejects null keys, so lookups with
     * a null typeface throw NullPointerException.
     */
    private final ConcurrentHashMap<AvailableTypeface, Typeface> cache;

    private TypefaceCache() {
        cache = new ConcurrentHashMap<>();
    }

    public synchronized static TypefaceCache getInstance() {
        if (instance == null) {
            instance = new TypefaceCache();
        }
        return instance;
    }

    public boolean hasTypeface(AvailableTypeface typeface) {
        return cache.containsKey(typeface);
    }

    public Typeface getTypeface(AvailableTypeface typeface) {
        return cache.get(typeface);
    }

    public void putTypeface(AvailableTypeface typeface, Typeface typefaceCreated) {
        cache.put(typeface, typefaceCreated);
    }

    /**
     * Only empties memory; font files already written to disk remain, so the next lookup reloads
     * from the file without copying the asset again.
     */
    public void clearTypefaceCache() {
        cache.clear();
    }
}
