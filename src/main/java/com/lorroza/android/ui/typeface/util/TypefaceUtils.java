/*
 * Turns an AvailableTypeface into a Typeface. The shared TypefaceCache is checked first; otherwise
 * the asset is read through XoredAssetInputStream, copied once into an app-private "fonts"
 * directory, loaded from that file and cached. Any failure falls back to sans-serif. The other
 * helpers apply the result to views built from XML attributes, to TextViews, to menu titles and to
 * arbitrary text through spans.
 */
package com.lorroza.android.ui.typeface.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lorroza.android.commons.internal.XoredAssetInputStream;
import com.lorroza.android.commons.util.IoUtils;
import com.lorroza.android.ui.typeface.TypefaceCache;
import com.lorroza.android.ui.typeface.TypefacedView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains extra methods to ensure we are using our fonts.
 */
public class TypefaceUtils {
    private static final String TAG = TypefaceUtils.class.getSimpleName();

    /**
     * Taken once when the class loads; it is the same object TypefaceCache.getInstance returns
     * everywhere else.
     */
    private static TypefaceCache cache = TypefaceCache.getInstance();

    public static void extractAndApplyTypeface(TypefacedView typefacedView, Context context, AttributeSet attrs,
                                               int[] styleTypedArray, int typefaceAttribute) {
        TypedArray ta = context.obtainStyledAttributes(attrs, styleTypedArray);
        String typefaceName = ta.getString(typefaceAttribute);
        ta.recycle();

        // Example: with the attribute missing, typefaceName is null, fromString returns null, and
        // the cache's containsKey(null) throws NullPointerException inside getTypeface, which is
        // caught, so the view gets sans-serif.
        AvailableTypeface typefaceApplied = AvailableTypeface.fromString(typefaceName);
        Typeface myTypeface = TypefaceUtils.getTypeface(context, typefaceApplied);
        if (myTypeface != null) {
            typefacedView.setTypeface(myTypeface);
        }
    }

    public static void applyTypefaceToTextView(TextView textView, AvailableTypeface typeface) {
        textView.setTypeface(getTypeface(textView.getContext(), typeface));
    }

    public static void applyTypeFaceToMenuItems(Context context, Menu menu,
                                                AvailableTypeface customTypeface) {
        // Visits only the top-level items of this menu; items inside submenus are not reached.
        for (int i = 0; i < menu.size(); i++) {
            // skip menu items without a title
            if (TextUtils.isEmpty(menu.getItem(i).getTitle())) {
                continue;
            }

            MenuItem mi = menu.getItem(i);
            mi.setTitle(applyTypeFaceToText(context, mi.getTitle(), customTypeface));
        }
    }

    public static SpannableString applyTypeFaceToText(Context context, CharSequence text, AvailableTypeface customTypeface) {
        SpannableString mNewTitle = new SpannableString(text);

        // Setting the custom typeface on non-empty text
        if (!TextUtils.isEmpty(text)) {
            // The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE leaves text later
            // inserted at either end unstyled.
            mNewTitle.setSpan(new TypefaceSpan(context, customTypeface), 0, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return mNewTitle;
    }

    public static Typeface getTypeface(Context context, AvailableTypeface availableTypeface){
        Typeface typeFaceCreated = null;
        try {
            if (cache.hasTypeface(availableTypeface)) {
                typeFaceCreated = cache.getTypeface(availableTypeface);
            } else {
                // The asset is looked up by the derived name, but the copy on disk uses the plain
                // file name.
                String assetName = "fonts/" + availableTypeface.getEncryptedFilename();
                File dstDir = context.getDir("fonts", Context.MODE_PRIVATE);
                File dstFile = new File(dstDir, availableTypeface.getFileName());
                // The copy happens only when the file is absent, so later process starts skip it
                // and load straight from disk.
                if (!dstFile.exists()) {
                    decryptAndWrite(context, assetName, dstDir, dstFile);
                }
                typeFaceCreated = Typeface.createFromFile(dstFile);
                // Only successful loads are cached; a failure is retried on the next call.
                cache.putTypeface(availableTypeface, typeFaceCreated);
            }
        } catch (Exception e) {
            try {
                Log.e(TAG, "Could not create typeface", e);
            } catch (NoSuchMethodError error) {
                // ignored, logging is optional here
            }
            // fall back to the default sans serif typeface
            typeFaceCreated = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }

        return typeFaceCreated;
    }

    private static void decryptAndWrite(Context context, String assetName, File dstDir, File dstFile)
            throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new XoredAssetInputStream(context.getAssets(), assetName);
            // Writing to a temp file in the same directory and renaming it afterwards gives
            // dstFile its name only after the copy completes, so the exists check in getTypeface
            // does not stop at a half-written file.
            File tmp = File.createTempFile(dstFile.getName(), ".tmp", dstDir);
            os = new FileOutputStream(tmp);
            IoUtils.copy(is, os);
            os.flush();
            tmp.renameTo(dstFile);
        } finally {
            // Both streams are closed whether or not the copy threw.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }
}
