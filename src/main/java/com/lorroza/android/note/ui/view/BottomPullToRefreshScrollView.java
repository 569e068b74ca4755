/*
 * A PullToRefreshScrollView variant whose only change is its loading indicator. The constructors
 * forward straight to the superclass. createLoadingLayout supplies a ScrollViewLoadingLayout built
 * from the mode, this view's scroll direction and the styled attributes.
 */
package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class BottomPullToRefreshScrollView extends PullToRefreshScrollView {
    public BottomPullToRefreshScrollView(Context context) {
        super(context);
    }

    public BottomPullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomPullToRefreshScrollView(Context context, Mode mode) {
        super(context, mode);
    }

    public BottomPullToRefreshScrollView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        return new ScrollViewLoadingLayout(context, mode,
                getPullToRefreshScrollDirection(), attrs);
    }
}
