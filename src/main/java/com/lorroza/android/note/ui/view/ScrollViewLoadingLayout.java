/*
 * Variation of the 3D flip header that starts with the progress indicator hidden and skips the
 * refreshing state while disabled. Enabling it again calls reset(), which restores the normal
 * header; disabling it centres the text and hides the progress view.
 */
package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;

public class ScrollViewLoadingLayout extends Rotate3DLoadingLayout {

    public ScrollViewLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
        mHeaderProgress.setVisibility(View.GONE);
    }

    @Override
    public void setIsEnabled(boolean isEnabled){
        this.isEnabled = isEnabled;
        if(!this.isEnabled){
            mHeaderText.setGravity(Gravity.CENTER_HORIZONTAL);
            mHeaderProgress.setVisibility(View.GONE);
        }else{
            reset();
        }
    }

    @Override
    protected void pullToRefreshImpl() {
        super.pullToRefreshImpl();
    }

    @Override
    protected void releaseToRefreshImpl() {
        super.releaseToRefreshImpl();
    }

    /**
     * With isEnabled false, the image is neither hidden nor replaced by the progress view.
     */
    @Override
    protected void refreshingImpl() {
        if(isEnabled){
            super.refreshingImpl();
        }
    }

    @Override
    protected void resetImpl() {
        super.resetImpl();
    }

    @Override
    public void reset() {
        super.reset();
    }
}
