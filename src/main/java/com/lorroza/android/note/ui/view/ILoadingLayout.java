/*
 * Contract for a pull-to-refresh indicator. It covers separate labels for the pull, release, push,
 * refreshing and last-updated states, plus the loading drawable, the enabled state and the label
 * font.
 */
package com.lorroza.android.note.ui.view;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {


    public void setPullLabel(CharSequence pullLabel);

    public void setReleaseLabel(CharSequence pullLabel);

    public void setPushLabel(CharSequence pullLabel);

    public void setRefreshingLabel(CharSequence pullLabel);

    public void setLoadingDrawable(Drawable drawable);

    public void setLastUpdatedLabel(CharSequence label);

    public void setIsEnabled(boolean isEnabled);

    public void setTextTypeface(Typeface typeface);

}
