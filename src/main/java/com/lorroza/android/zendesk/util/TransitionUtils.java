package com.lorroza.android.zendesk.util;

import android.app.Activity;
import android.content.Intent;

import com.lorroza.android.zendesk.R;

/**
 * Screen transitions of the help centre: deeper screens come in from the right, and going up
 * slides the closing screen back out to the right.
 */
public class TransitionUtils {

    public static void transitionDeeper(Activity from, Intent intent) {
        from.startActivity(intent);
        from.overridePendingTransition(R.anim.zendesk_enter_from_right, R.anim.zendesk_exit_to_left);
    }

    /**
     * Must be called right after finish.
     */
    public static void transitionUp(Activity closing) {
        closing.overridePendingTransition(R.anim.zendesk_enter_from_left, R.anim.zendesk_exit_to_right);
    }
}
