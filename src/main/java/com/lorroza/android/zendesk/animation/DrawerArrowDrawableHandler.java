/*
 * Builds a DrawerArrowDrawable tinted with the action bar title color and animates it between
 * parameter values 0 and 1 with a ValueAnimator. animateMenuToArrow sets the flip before starting.
 * Each frame then passes the animated value to setParameter and snaps the flip once the value
 * nears either end.
 */
package com.lorroza.android.zendesk.animation;

import android.animation.ValueAnimator;
import android.content.res.Resources;

import com.lorroza.android.zendesk.R;

public class DrawerArrowDrawableHandler {

    private DrawerArrowDrawable drawerArrowDrawable;
    private boolean flipped;

    private Resources resources;

    public static final int MENU_TO_ARROW_ANIMATION_DURATION = 400;

    public DrawerArrowDrawableHandler(Resources resources) {
        this.resources = resources;
        this.drawerArrowDrawable = new DrawerArrowDrawable(resources);
        this.drawerArrowDrawable.setStrokeColor(resources.getColor(R.color.ab_title_text));
    }

    public DrawerArrowDrawable getDrawerArrowDrawable() {
        return drawerArrowDrawable;
    }

    public void animateMenuToArrow(boolean isDismissed) {
        ValueAnimator anim;
        if (isDismissed) {
            anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        } else {
            anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        }

        // Dismissing runs from 1 to 0 in 400 ms; showing runs from 0 to 1 in 600 ms.
        anim.setDuration(isDismissed ? MENU_TO_ARROW_ANIMATION_DURATION : 600);
        anim.addUpdateListener( valueAnimator -> {
            Float value = (Float) valueAnimator.getAnimatedValue();
            // Snap the flip state once the animation reaches either end
            if (value >= 0.995) {
                flipped = true;
                drawerArrowDrawable.setFlip(flipped);
            } else if (value <= 0.005) {
                flipped = false;
                drawerArrowDrawable.setFlip(flipped);
            }

            drawerArrowDrawable.setParameter(value);
        });
        // The flip is set for the target end before the first frame. The listener sets it again
        // once the value comes within 0.005 of an end.
        drawerArrowDrawable.setFlip(!isDismissed);
        anim.start();
    }

    /**
     * Only updates the field; the drawable's flip is not changed here.
     */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }
}
