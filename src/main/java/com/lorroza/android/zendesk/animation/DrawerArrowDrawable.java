package com.lorroza.android.zendesk.animation;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Three bars (menu) at parameter 0 that morph into a back arrow at parameter 1 while turning half
 * a turn. The flip only chooses the direction of the turn, so both ends look the same either way.
 */
public class DrawerArrowDrawable extends Drawable {

    private static final float SIZE_DP = 24f;
    private static final float STROKE_DP = 2f;

    // Bar end points in dp around the centre: menu (parameter 0), then arrow pointing right
    // (parameter 1, before the half turn that makes it point left).
    private static final float[] TOP_MENU = {-9f, -6f, 9f, -6f};
    private static final float[] TOP_ARROW = {1f, -7f, 8f, 0f};
    private static final float[] MIDDLE_MENU = {-9f, 0f, 9f, 0f};
    private static final float[] MIDDLE_ARROW = {-8f, 0f, 7f, 0f};
    private static final float[] BOTTOM_MENU = {-9f, 6f, 9f, 6f};
    private static final float[] BOTTOM_ARROW = {1f, 7f, 8f, 0f};

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private float parameter;
    private boolean flip;

    public DrawerArrowDrawable(Resources resources) {
        density = resources.getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_DP * density);
        paint.setColor(Color.BLACK);
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        invalidateSelf();
    }

    /**
     * 0 is the menu, 1 the arrow; values outside are clamped.
     */
    public void setParameter(float parameter) {
        this.parameter = Math.max(0f, Math.min(1f, parameter));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final float scale = Math.min(bounds.width(), bounds.height()) / (SIZE_DP * density);
        path.rewind();
        addBar(TOP_MENU, TOP_ARROW);
        addBar(MIDDLE_MENU, MIDDLE_ARROW);
        addBar(BOTTOM_MENU, BOTTOM_ARROW);

        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        canvas.scale(scale, scale);
        canvas.rotate((flip ? 180f : -180f) * parameter);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    private void addBar(float[] menu, float[] arrow) {
        path.moveTo(lerp(menu[0], arrow[0]) * density, lerp(menu[1], arrow[1]) * density);
        path.lineTo(lerp(menu[2], arrow[2]) * density, lerp(menu[3], arrow[3]) * density);
    }

    private float lerp(float from, float to) {
        return from + (to - from) * parameter;
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(SIZE_DP * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(SIZE_DP * density);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
