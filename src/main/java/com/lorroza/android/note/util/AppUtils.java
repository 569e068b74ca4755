/*
 * Wraps the commons library's intent-availability check in a static helper that cannot be
 * instantiated.
 */
package com.lorroza.android.note.util;

import android.app.Activity;
import android.content.Intent;

public class AppUtils {

    private AppUtils() {
        //Not intended for instantiation.
    }

    public static boolean isAvailable(Activity activity, Intent intent) {
        return com.lorroza.android.commons.util.AppUtils.isIntentAvailable(activity, intent);
    }
}
