package com.lorroza.android.ui.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorroza.android.ui.R;
import com.lorroza.android.ui.typeface.util.TypefaceUtils;

/**
 * TextView that applies the typeface given in its attributes.
 */
public class TypefacedTextView extends TextView implements TypefacedView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The typeface attribute's value must equal one of the AvailableTypeface file names.
        TypefaceUtils.extractAndApplyTypeface(this, context, attrs,
                R.styleable.TypefacedTextView,
                R.styleable.TypefacedTextView_typeface);
    }
}
