/*
 * Loads bundled font files from the app's assets as Typeface objects. Callers pass a
 * CustomTypeface constant. getTypeFace looks up that constant's file name inside the fonts/ asset
 * folder and returns the created Typeface. If creation throws, it logs the failure and returns
 * null instead.
 */
package com.lorroza.android.note.ui.util;

import android.content.Context;
import android.graphics.Typeface;

import com.lorroza.android.commons.util.Logger;

public class AssetUtils {

    private static final Logger LOG = new Logger(AssetUtils.class);

    private AssetUtils() {
    }

    /**
     * Any exception from creating the typeface is swallowed and yields null, so callers must check
     * the result before applying it.
     */
    public static Typeface getTypeFace(Context context, CustomTypeface font) {
        Typeface typeface = null;

        try {

            String typefaceName = font.getFileName();
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
        } catch (Exception e) {
            LOG.error("Could not create typeface from " + font.getFileName() + "\n" + e.getMessage());
        }

        return typeface;
    }

    /**
     * Each constant maps to exactly one font file name. getFileName is protected, so code outside
     * this package cannot read the file name directly.
     */
    public enum CustomTypeface {

        GOTHAM_BLACK("GothamSSm-Black.otf"),
        GOTHAM_BLACK_ITALIC("GothamSSm-BlackItalic.otf"),
        GOTHAM_BOLD("GothamSSm-Bold.otf"),
        GOTHAM_BLACK_BOLD_ITALIC("GothamSSm-BoldItalic.otf"),
        GOTHAM_BOOK("GothamSSm-Book.otf"),
        GOTHAM_BOOK_ITALIC("GothamSSm-BookItalic.otf"),
        GOTHAM_LIGHT("GothamSSm-Light.otf"),
        GOTHAM_LIGHT_ITALIC("GothamSSm-LightItalic.otf"),
        GOTHAM_MEDIUM("GothamSSm-Medium.otf"),
        GOTHAM_MEDIUM_ITALIC("GothamSSm-MediumItalic.otf"),
        GOTHAM_X_LIGHT("GothamSSm-XLight.otf"),
        GOTHAM_X_LIGHT_ITALIC("GothamSSm-XLightItalic.otf");


        String fileName;

        CustomTypeface(String fileName) {
            this.fileName = fileName;
        }

        protected String getFileName() {
            return fileName;
        }
    }

}
