/*
 * CheckBox with the same show and hide helpers as AnimImageView: fadeOut hides it immediately, and
 * fadeIn restarts a platform fade-in. setChecked and setCheckedNoAnim both just pass the value to
 * CheckBox, so the two behave identically.
 */
package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;

public class BounceCheckBox extends CheckBox {

    public BounceCheckBox(Context context) {
        super(context);
    }

    public BounceCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BounceCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }


    public void setCheckedNoAnim(boolean checked) {
        super.setChecked(checked);
    }

    public void fadeOut() {
        setVisibility(GONE);
    }

    public void fadeIn() {
        // Removes any animation still attached so the fade-in starts from the beginning.
        clearAnimation();
        setVisibility(VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        startAnimation(anim);
    }

}
