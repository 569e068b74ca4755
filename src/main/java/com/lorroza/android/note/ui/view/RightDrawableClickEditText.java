/*
 * EditText with a right-hand clear icon. The icon shows only while the field has focus, and a tap
 * released over it empties the text. setCompoundDrawables remembers the last non-null right
 * drawable in dRight. Focus changes can then remove the icon and later restore it, and
 * onTouchEvent checks the remembered drawable's width against the tap position.
 */
package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorroza.android.ui.typeface.TypefacedEditText;

public class RightDrawableClickEditText extends TypefacedEditText implements View.OnFocusChangeListener {

    private Drawable dRight;

    private Rect rBounds;

    public RightDrawableClickEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RightDrawableClickEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RightDrawableClickEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnFocusChangeListener(this);
    }

    /**
     * Null right drawables are not stored, so clearing the icons on focus loss keeps dRight
     * available for the next focus gain.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (right != null) {
            dRight = right;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only a clear icon that is shown takes the tap.
            if (dRight != null && getCompoundDrawables()[2] != null) {

                rBounds = dRight.getBounds();

                // x is relative to the view. With a 500 px wide view and a 40 px icon, taps from x
                // 430 to 500 count, because the 30 px gives extra room left of the icon.
                final int x = (int) event.getX();
                final int y = (int) event.getY();

                //check to ensure users' click was on the clear icon and not an empty space
                if (x >= (this.getWidth() - rBounds.width() - 30) && x <= (getWidth())) {
                    this.setText("");
                    event.setAction(MotionEvent.ACTION_CANCEL);//use this to prevent the keyboard from coming up
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        dRight = null;
        rBounds = null;

        super.finalize();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Every other focus event, including losing focus, removes all compound drawables, left
        // and top ones included.
        if (this == v && hasFocus) {
            this.setCompoundDrawables(null, null, dRight, null);
        } else {
            setCompoundDrawables(null, null, null, null);
        }
    }
}
