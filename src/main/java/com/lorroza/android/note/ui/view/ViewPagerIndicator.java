/*
 * Draws a centered row of dots sized from screen density, one per page of the attached ViewPager,
 * and marks the current page. setViewPager registers as the pager's page listener and reads the
 * count and position; onPageSelected then moves the mark. The page count is read only in
 * notifyDataSetChanged, so after the adapter changes that method has to be called again.
 */
package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page of a ViewPager, with the current page's dot drawn in the theme's
 * primary text color and the others faded.
 */
public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private final int selectedColor;
    private final int unselectedColor;
    private ViewPager viewPager;
    private int count = 0;
    private int current = 0;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // At density 2 this gives an 8 px radius and 32 px between dot centers.
        radius = 4 * density;
        spacing = 16 * density;
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        selectedColor = a.getColor(0, Color.DKGRAY);
        a.recycle();
        // Alpha 77 of 255, about 30 percent, of the selected color.
        unselectedColor = Color.argb(77, Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the previous pager keeps it from moving the mark after a switch.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Reads the page count and current page again from the pager.
     */
    public void notifyDataSetChanged() {
        // Needs setViewPager to have run first, as viewPager is used directly.
        count = viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
        current = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five dots at 32 px spacing ask for 160 px plus padding; resolveSize lets an exact or
        // at-most size from the parent win.
        int width = (int) Math.ceil(count * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // First center so the row sits in the middle: width 160, five dots at 32 px gives (160 -
        // 128) / 2 = 16, last center 144; padding is not included.
        float startX = (getWidth() - (count - 1) * spacing) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : unselectedColor);
            canvas.drawCircle(startX + i * spacing, centerY, radius, paint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
