/*
 * Creates an EditText whose attribute-taking constructors pass this view, its attributes and the
 * TypefacedEditText styleable with its typeface index to TypefaceUtils.extractAndApplyTypeface.
 */
package com.lorroza.android.ui.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lorroza.android.ui.R;
import com.lorroza.android.ui.typeface.util.TypefaceUtils;

/**
 * EditText that applies the typeface given in its attributes.
 */
public class TypefacedEditText extends EditText implements TypefacedView {

    /**
     * Built from code with no attributes, so no typeface is looked up here; another one is set
     * only through setTypeface.
     */
    public TypefacedEditText(Context context) {
        super(context);
    }

    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceUtils.extractAndApplyTypeface(this, context, attrs,
                R.styleable.TypefacedEditText,
                R.styleable.TypefacedEditText_typeface);
    }

    public TypefacedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr reaches only the superclass; the typeface lookup below receives just attrs.
        super(context, attrs, defStyleAttr);
        TypefaceUtils.extractAndApplyTypeface(this, context, attrs,
                R.styleable.TypefacedEditText,
                R.styleable.TypefacedEditText_typeface);
    }
}
