/*
 * Adjusts ViewPager page translation during swipes so that one page marked as main stays fixed and
 * drawn on top, while the other pages are shifted against the scroll. A page counts as main when
 * its own Boolean tag is true. A page with no Boolean tag also counts as main when any descendant
 * counts as main, which isMain checks depth-first.
 */
package com.lorroza.android.note.ui.util;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        boolean isMain = isMain(view);

        if (isMain) {
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
            } else if (position <= 1) { // [-1,1]

                view.setTranslationX(0);

            }
            // bringToFront runs for the main page at every position, including far off-screen
            // ones, so it is always drawn above the others.
            view.bringToFront();
        } else if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
        } else if (position <= 1) { // [-1,1]
            // Cancels the pager's own offset. For example, at position 0.5 on a 400 px page the
            // view moves by -200 px, so it appears to stay in place.
            view.setTranslationX(-position * pageWidth);
        }
    }

    private boolean isMain(View v) {

        if (v.getTag() != null && v.getTag() instanceof Boolean) {
            return (Boolean) v.getTag();
        } else if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (isMain(vg.getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }
}
