/*
 * Text input field that reads a typeface name from its XML attributes and applies the matching
 * bundled font through TypefaceUtils, which also caches it.
 */
package com.lorroza.android.ui.typeface;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import com.lorroza.android.ui.R;
import com.lorroza.android.ui.typeface.util.TypefaceUtils;

/**
 * TextInputEditText that applies the typeface given in its attributes.
 */
public class TypefacedTextInputEditText extends TextInputEditText implements TypefacedView {

    /**
     * Without attributes no font is applied; code that creates this view directly has to set the
     * typeface itself, for example with TypefaceUtils.applyTypefaceToTextView.
     */
    public TypefacedTextInputEditText(Context context) {
        super(context);
    }

    /**
     * The attribute must equal one of the file names listed in AvailableTypeface exactly; a
     * missing or unmatched value ends in the sans-serif fallback.
     */
    public TypefacedTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceUtils.extractAndApplyTypeface(this, context, attrs,
                R.styleable.TypefacedTextInputEditText,
                R.styleable.TypefacedTextInputEditText_typeface);
    }

    public TypefacedTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefaceUtils.extractAndApplyTypeface(this, context, attrs,
                R.styleable.TypefacedTextInputEditText,
                R.styleable.TypefacedTextInputEditText_typeface);
    }

    // Turns autofill off on API 26 and up.
    @Override
    public int getAutofillType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? AUTOFILL_TYPE_NONE : super.getAutofillType();
    }
}
