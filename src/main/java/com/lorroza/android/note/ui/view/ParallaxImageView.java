package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture moves down by half of the given offset, so inside a scrolling page it
 * moves up at half the page's speed.
 */
public class ParallaxImageView extends ImageView {

    private int yOffset = 0;

    public ParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the scroll position of the page holding this view.
     */
    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(0, yOffset / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
