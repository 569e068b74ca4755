/*
 * Pull-to-refresh header that flips its inner container with two-half 3D rotations to swap between
 * the pull face and the release face. releaseToRefresh runs applyRotation, which turns the
 * container away, switches the icon and label, then turns it back. pullToRefresh runs
 * applyResetRotation only while a flip animation is still attached, and that restores the pull or
 * push label and the default icon. The refreshing flag, set in refreshingImpl and cleared in
 * pullToRefresh and resetImpl, stops a release flip that ends after refreshing has begun from
 * changing the header. Every icon and text colour is chosen from the saved theme, dark or light.
 */
package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.supplementary.Rotate3DAnimation;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;

public class Rotate3DLoadingLayout extends LoadingLayout{
    /**
     * True from refreshingImpl until pullToRefresh or resetImpl; the release flip's end callback
     * does nothing while it is set.
     */
    private boolean refreshing;
    /**
     * Constructor mode; setCheckMark reads this copy to decide whether to turn the send icon
     * upside down.
     */
    private PullToRefreshBase.Mode mode;
    /**
     * Container (fl_inner) that both flip methods animate; the animation left attached to it also
     * shows whether the header is currently flipped.
     */
    private View inner;

    /**
     * Milliseconds per half flip; a full flip chains two halves, so it takes about 200 ms.
     */
    final static int FLIP_ANIMATION_DURATION = 100;

    public Rotate3DLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
        inner = findViewById(R.id.fl_inner);
        this.mode = mode;
    }

    @Override
    protected void onLoadingDrawableSet(Drawable imageDrawable) {
        if (null != imageDrawable) {
            final int dHeight = imageDrawable.getIntrinsicHeight();
            final int dWidth = imageDrawable.getIntrinsicWidth();

            final ViewGroup.LayoutParams lp = mHeaderImage.getLayoutParams();
            // The image box is made square at the larger side; for a 40x24 drawable lp becomes
            // 40x40, the drawable is shifted by (0, 8) and then rotated about (20, 20).
            lp.width = lp.height = Math.max(dHeight, dWidth);

            mHeaderImage.requestLayout();
            mHeaderImage.setScaleType(ImageView.ScaleType.MATRIX);

            // Set the matrix so that the drawable is centered and is not resized
            final Matrix matrix = new Matrix();
            matrix.postTranslate((lp.width - dWidth) / 2f, (lp.height - dHeight) / 2f);
            matrix.postRotate(getDrawableRotationAngle(), lp.width / 2f, lp.height / 2f);
            mHeaderImage.setImageMatrix(matrix);
        }
    }

    @Override
    protected void onPullImpl(float scaleOfLayout) {
    }

    /**
     * Clears refreshing before deciding whether the header needs to flip back.
     */
    @Override
    public void pullToRefresh() {
        refreshing = false;
        pullToRefreshImpl();
    }

    @Override
    protected void pullToRefreshImpl() {
        // Only start reset Animation if we're currently flipped
        if (inner.getAnimation() != null) {
            // Because the release flip uses fillAfter, its animation stays on inner until
            // refreshingImpl or resetImpl clears it, so this check means the release face is still
            // showing.
            applyResetRotation(0);
        }
    }

    @Override
    protected void refreshingImpl() {
        // Set first, so that a release flip still running finds it at its end and leaves the
        // header untouched.
        refreshing = true;
        mHeaderImage.clearAnimation();
        if(inner != null){
            inner.clearAnimation();
        }

        // INVISIBLE keeps the image's space, so the text does not shift when the progress
        // indicator appears.
        mHeaderImage.setVisibility(View.INVISIBLE);

        mHeaderProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void releaseToRefresh() {
        releaseToRefreshImpl();
    }

    @Override
    protected void releaseToRefreshImpl() {
        mHeaderImage.clearAnimation();
        applyRotation(0);
    }

    @Override
    protected void resetImpl() {
        refreshing = false;
        mHeaderImage.clearAnimation();
        if(inner != null){
            inner.clearAnimation();
        }
        mHeaderProgress.setVisibility(View.GONE);
        if (null != mHeaderImage.getDrawable()) {
            mHeaderImage.setVisibility(View.VISIBLE);
            mHeaderImage.setImageResource(getDefaultDrawableResId());
            // Undoes the 180-degree turn that setCheckMark may have applied.
            rotateArrow(0);
        }
        if (null != mHeaderText){
            mHeaderText.setTextColor(themeManager.getSavedTheme() == ThemeEnum.DARK ? getContext().getResources().getColor(R.color.primary_text_color_dark) : getContext().getResources().getColor(R.color.primary_text_color));
        }
    }

    @Override
    protected int getDefaultDrawableResId() {
        return themeManager.getSavedTheme() == ThemeEnum.DARK ? R.drawable.icn_send_down_dark : R.drawable.icn_send_down;
    }

    /**
     * Maps mode and scroll direction to a turn for the arrow drawable: PULL_FROM_END gives 180
     * vertically or 90 horizontally, PULL_FROM_START gives 0 vertically or 270 horizontally, and
     * any other mode gives 0.
     */
    private float getDrawableRotationAngle() {
        float angle = 0f;
        switch (mMode) {
            case PULL_FROM_END:
                if (mScrollDirection == PullToRefreshBase.Orientation.HORIZONTAL) {
                    angle = 90f;
                } else {
                    angle = 180f;
                }
                break;
            case PULL_FROM_START:
                if (mScrollDirection == PullToRefreshBase.Orientation.HORIZONTAL) {
                    angle = 270f;
                } else {
                    angle = 0f;
                }
                break;
        }
        return angle;
    }

    @Override
    public void setIsEnabled(boolean isEnabled){
        this.isEnabled = isEnabled;
    }

    /**
     * headerFrom 0 builds the outgoing half (0, 90), and its end callback swaps the icon and label
     * and then calls applyRotation(1) for the incoming half (-90, 0). The pivot X is half the
     * combined width of the text and the progress view, and the pivot Y is the middle of inner.
     */
    public void applyRotation(final int headerFrom) {
        float centerX = (mHeaderText.getWidth() + mHeaderProgress.getWidth()) / 2.0f;
        float centerY = inner.getHeight() / 2.0f;

        Rotate3DAnimation rotation;
        if (headerFrom == 0) {
            rotation = new Rotate3DAnimation(0, 90, centerX, centerY, -8, true);
        } else {
            rotation = new Rotate3DAnimation(-90, 0, centerX, centerY, -8, true);
        }
        rotation.setDuration(FLIP_ANIMATION_DURATION);
        // Keeps the end transform, so inner stays turned away between the two halves and the
        // animation stays attached for pullToRefreshImpl to detect.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!refreshing){
                    if(headerFrom == 0) {
                        if (mHeaderText != null) {
                            // When disabled the release face shows the X icon in the
                            // nothing-to-send colour; otherwise it shows the send icon through
                            // setCheckMark.
                            if (!isEnabled) {
                                mHeaderText.setTextColor(themeManager.getSavedTheme() == ThemeEnum.DARK ? getContext().getResources().getColor(R.color.nothing_to_send_color_dark) : getContext().getResources().getColor(R.color.nothing_to_send_color));
                                mHeaderImage.setImageResource(themeManager.getSavedTheme() == ThemeEnum.DARK ? R.drawable.x_icn_dark : R.drawable.x_icn);
                            } else {
                                mHeaderText.setTextColor(themeManager.getSavedTheme() == ThemeEnum.DARK ? getContext().getResources().getColor(R.color.primary_text_color_dark) : getContext().getResources().getColor(R.color.primary_text_color));
                                setCheckMark();
                            }
                            mHeaderText.setText(mReleaseLabel);
                        }
                        applyRotation(1);
                    } else if(mHeaderText != null && isEnabled) {
                        mHeaderText.setTextColor(themeManager.getSavedTheme() == ThemeEnum.DARK ? getContext().getResources().getColor(R.color.primary_text_color_dark) : getContext().getResources().getColor(R.color.primary_text_color));
                        mHeaderImage.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        inner.startAnimation(rotation);
    }

    /**
     * Mirror of applyRotation that turns the other way: (0, -90) out, then (90, 0) back in. Only
     * the outgoing half's end does any work, and unlike applyRotation it ignores the refreshing
     * flag.
     */
    public void applyResetRotation(final int headerFrom){
        float centerX = (mHeaderText.getWidth() + mHeaderProgress.getWidth()) / 2.0f;
        float centerY = inner.getHeight() / 2.0f;

        Rotate3DAnimation rotation;
        if (headerFrom == 0) {
            rotation = new Rotate3DAnimation(0, -90, centerX, centerY, -8, true);
        } else {
            rotation = new Rotate3DAnimation(90, 0, centerX, centerY, -8, true);
        }
        rotation.setDuration(FLIP_ANIMATION_DURATION);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (headerFrom == 0) {
                    if(mHeaderText != null){
                        mHeaderText.setTextColor(themeManager.getSavedTheme() == ThemeEnum.DARK ? getContext().getResources().getColor(R.color.primary_text_color_dark) : getContext().getResources().getColor(R.color.primary_text_color));
                        mHeaderImage.setVisibility(View.VISIBLE);
                    }
                    // Pull-from-end headers read the push label and all others the pull label;
                    // both get the theme's default icon.
                    if (mMode == PullToRefreshBase.Mode.PULL_FROM_END) {
                        mHeaderText.setText(mPushLabel);
                        mHeaderImage.setImageResource(getDefaultDrawableResId());
                    } else {
                        mHeaderText.setText(mPullLabel);
                        mHeaderImage.setImageResource(getDefaultDrawableResId());
                    }

                    // Clears any 180-degree check-mark turn before the header turns back into
                    // view.
                    rotateArrow(0);
                    applyResetRotation(1);
                }
            }

        });

        inner.startAnimation(rotation);
    }

    // Rotation
    private void rotateArrow(float degrees) {
        mHeaderImage.setRotation(degrees);
    }

    /**
     * Shows the theme's send icon, turned 180 degrees for pull-from-end so it points the same way
     * as that header's arrow.
     */
    private void setCheckMark(){
        mHeaderImage.setImageResource(themeManager.getSavedTheme() == ThemeEnum.DARK ? R.drawable.icn_send_dark : R.drawable.icn_send);
        if(mode == PullToRefreshBase.Mode.PULL_FROM_END){
            mHeaderImage.setRotation(180);
        }
    }

}
