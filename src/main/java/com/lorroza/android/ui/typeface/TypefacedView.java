package com.lorroza.android.ui.typeface;

import android.graphics.Typeface;

/**
 * A view that TypefaceUtils can give one of the app's typefaces.
 */
public interface TypefacedView {

    void setTypeface(Typeface typeface);
}
