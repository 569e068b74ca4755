/*
 * Replaces an AppCompat activity's action bar title with an inflated custom layout holding a title
 * TextView. It also enables up navigation, removes elevation and sets the primary color as
 * background. The one-argument form uses the activity's own title.
 */
package com.lorroza.android.zendesk.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorroza.android.zendesk.R;

public class UiUtils {

    public static void setCustomActionBar(AppCompatActivity activity) {
        setCustomActionBar(activity, activity.getTitle());
    }

    public static void setCustomActionBar(AppCompatActivity activity, @Nullable CharSequence title) {
        // Requires the activity to have a support action bar; without one this is null and the
        // next call throws.
        final ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        // The built-in title is hidden so that only the custom view's TextView shows a title.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);
        actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.colorPrimary)));

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because setCustomView attaches it to the action bar below.
        @SuppressLint("InflateParams")
        View customActionBar = inflater.inflate(R.layout.action_bar, null);

        final CharSequence effectiveTitle;

        // A null title falls back to the activity title, the same result as the one-argument
        // overload.
        if (title == null) {
            effectiveTitle = activity.getTitle();
        } else {
            effectiveTitle = title;
        }

        TextView titleTextView = (TextView) customActionBar.findViewById(R.id.title);
        titleTextView.setText(effectiveTitle);
        actionBar.setCustomView(customActionBar);

    }
}
