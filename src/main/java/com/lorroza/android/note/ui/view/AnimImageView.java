/*
 * ImageView with show and hide helpers. fadeOut hides the view at once with no animation, while
 * fadeIn cancels any attached animation, makes the view visible and plays the platform fade-in.
 */
package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class AnimImageView extends ImageView {

    public AnimImageView(Context context) {
        super(context);
    }

    public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fadeOut() {
        setVisibility(GONE);
    }

    public void fadeIn() {
        // Drops any animation still attached before the fade-in starts.
        clearAnimation();
        setVisibility(VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        startAnimation(anim);
    }

}
