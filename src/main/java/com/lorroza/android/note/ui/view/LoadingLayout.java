package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;

/**
 * Header or footer of a PullToRefreshBase: an icon, a progress view and a label in an inner frame
 * that sits at the edge nearest the content. Subclasses animate the state changes in the *Impl
 * methods.
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

    protected final ImageView mHeaderImage;
    protected final ProgressBar mHeaderProgress;
    protected final TextView mHeaderText;
    protected final PullToRefreshBase.Mode mMode;
    protected final PullToRefreshBase.Orientation mScrollDirection;
    protected final ThemeManager themeManager = BusinessDepot.get().themeManager;

    protected CharSequence mPullLabel;
    protected CharSequence mReleaseLabel;
    protected CharSequence mPushLabel;
    private CharSequence mRefreshingLabel;

    /**
     * Whether a release would send; subclasses read it to pick the icon and colors.
     */
    protected boolean isEnabled;

    private final View mInnerLayout;

    public LoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context);
        mMode = mode;
        mScrollDirection = scrollDirection;

        LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
        mInnerLayout = findViewById(R.id.fl_inner);
        mHeaderText = (TextView) mInnerLayout.findViewById(R.id.pull_to_refresh_text);
        mHeaderProgress = (ProgressBar) mInnerLayout.findViewById(R.id.pull_to_refresh_progress);
        mHeaderImage = (ImageView) mInnerLayout.findViewById(R.id.pull_to_refresh_image);

        // The header shows its content at its bottom edge, the footer at its top edge.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mInnerLayout.getLayoutParams();
        lp.gravity = mode == PullToRefreshBase.Mode.PULL_FROM_END ? Gravity.TOP : Gravity.BOTTOM;

        mPullLabel = context.getString(R.string.pull_to_send);
        mPushLabel = context.getString(R.string.push_to_send);
        mReleaseLabel = context.getString(R.string.release_to_send);
        mRefreshingLabel = context.getString(R.string.sending);

        setLoadingDrawable(context.getDrawable(getDefaultDrawableResId()));
        reset();
    }

    /**
     * Height of the inner frame: pulling further than this arms the refresh.
     */
    public final int getContentSize() {
        return mInnerLayout.getHeight();
    }

    public final void onPull(float scaleOfLayout) {
        onPullImpl(scaleOfLayout);
    }

    public void pullToRefresh() {
        mHeaderText.setText(mMode == PullToRefreshBase.Mode.PULL_FROM_END ? mPushLabel : mPullLabel);
        pullToRefreshImpl();
    }

    public void releaseToRefresh() {
        mHeaderText.setText(mReleaseLabel);
        releaseToRefreshImpl();
    }

    public void refreshing() {
        mHeaderText.setText(mRefreshingLabel);
        refreshingImpl();
    }

    public void reset() {
        mHeaderText.setText(mMode == PullToRefreshBase.Mode.PULL_FROM_END ? mPushLabel : mPullLabel);
        resetImpl();
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    @Override
    public void setPushLabel(CharSequence pushLabel) {
        mPushLabel = pushLabel;
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    @Override
    public final void setLoadingDrawable(Drawable imageDrawable) {
        mHeaderImage.setImageDrawable(imageDrawable);
        onLoadingDrawableSet(imageDrawable);
    }

    /**
     * This layout has no second line for a last-updated time, so the label is not shown.
     */
    @Override
    public void setLastUpdatedLabel(CharSequence label) {
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public void setTextTypeface(Typeface typeface) {
        mHeaderText.setTypeface(typeface);
    }

    protected abstract int getDefaultDrawableResId();

    protected abstract void onLoadingDrawableSet(Drawable imageDrawable);

    protected abstract void onPullImpl(float scaleOfLayout);

    protected abstract void pullToRefreshImpl();

    protected abstract void refreshingImpl();

    protected abstract void releaseToRefreshImpl();

    protected abstract void resetImpl();
}
