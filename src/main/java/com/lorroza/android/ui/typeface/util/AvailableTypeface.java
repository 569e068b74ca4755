/*
 * Lists the bundled fonts. Each constant keeps its plain file name, which fromString matches and
 * which names the file written to disk, plus an asset name derived from that file name.
 * TypefaceUtils reads the asset by the derived name and stores the result under the plain name.
 */
package com.lorroza.android.ui.typeface.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * List of available typefaces we ship with the application.
 */
public enum AvailableTypeface {
    GOTHAM_BLACK("GothamSSm-Black.otf"),
    GOTHAM_BLACK_ITALIC("GothamSSm-BlackItalic.otf"),
    GOTHAM_BOLD("GothamSSm-Bold.otf"),
    GOTHAM_BOLD_ITALIC("GothamSSm-BoldItalic.otf"),
    GOTHAM_BOOK("GothamSSm-Book.otf"),
    GOTHAM_BOOK_ITALIC("GothamSSm-BookItalic.otf"),
    GOTHAM_LIGHT("GothamSSm-Light.otf"),
    GOTHAM_LIGHT_ITALIC("GothamSSm-LightItalic.otf"),
    GOTHAM_MEDIUM("GothamSSm-Medium.otf"),
    GOTHAM_MEDIUM_ITALIC("GothamSSm-MediumItalic.otf"),
    GOTHAM_X_LIGHT("GothamSSm-XLight.otf"),
    GOTHAM_X_LIGHT_ITALIC("GothamSSm-XLightItalic.otf");

    final String fileName;
    final String encryptedFilename;

    AvailableTypeface(String fileName) {
        this.fileName = fileName;
        try {
            // Base64.DEFAULT wraps its output with line breaks, so these are stripped to give a
            // one-line asset name before the suffix is added; TypefaceUtils later prefixes
            // "fonts/".
            encryptedFilename = Base64.encodeToString(fileName.getBytes("UTF-8"), Base64.DEFAULT)
                    .replace("\n", "") + ".sqsp";
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // UTF-8 is always supported
        }
    }

    /**
     * Package-level access lets TypefaceUtils read both names while other packages go through
     * fromString and the constants.
     */
    protected String getFileName() {
        return fileName;
    }

    protected String getEncryptedFilename() {
        return encryptedFilename;
    }

    /**
     * Linear, case-sensitive scan over all constants; an unknown name returns null, and so does
     * null input, since equals(null) is false.
     */
    public static AvailableTypeface fromString(String fileName) {
        for (AvailableTypeface availableTypeface : AvailableTypeface.values()) {
            if (availableTypeface.getFileName().equals(fileName)) {
                return availableTypeface;
            }
        }
        return null;
    }
}
