/*
 * Turns vertical drags at the edges of a wrapped content view into pull (top) or push (bottom)
 * refresh gestures. onInterceptTouchEvent watches each move and starts a drag once the move passes
 * the touch slop, is mostly vertical and the content reports that it sits at the matching edge.
 * After that, onTouchEvent sends every move to pullEvent, which scrolls this container and moves
 * the state between pull and release. A release in the release state with a listener set enters
 * REFRESHING, which calls the listener; onRefreshComplete returns to RESET and scrolls back.
 * onSizeChanged must run before any pull can show, because it sizes the header and footer and sets
 * the scroll limit, which starts at 0.
 */
package com.lorroza.android.note.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * Vertical container holding a header loading layout, the refreshable view and a footer loading
 * layout. The header and footer sit outside the visible area (negative padding); pulling down at
 * the start or pushing up at the end of the refreshable view scrolls this container to reveal
 * one of them, and releasing past its height starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The container moves by the finger's travel divided by this, so a 200 px pull shows 100 px
     * of header.
     */
    static final float FRICTION = 2.0f;

    /**
     * Length of every animated scroll: the scroll back on reset and the scroll to the loading
     * content when a refresh starts.
     */
    static final int SMOOTH_SCROLL_DURATION_MS = 200;

    /**
     * Used both for the edges this view allows and for the edge a single loading layout or drag
     * belongs to; only the first use ever holds BOTH.
     */
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public enum AnimationStyle {
        ROTATE_3D;

        /**
         * ROTATE_3D is the only style, so every loading layout built here is a
         * Rotate3DLoadingLayout.
         */
        LoadingLayout createLoadingLayout(Context context, Mode mode, Orientation scrollDirection, TypedArray attrs) {
            return new Rotate3DLoadingLayout(context, mode, scrollDirection, attrs);
        }
    }

    /**
     * Called once when a refresh starts; the refresh lasts until the caller calls
     * onRefreshComplete.
     */
    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * RESET is idle; a drag moves between PULL_TO_REFRESH and RELEASE_TO_REFRESH; REFRESHING lasts
     * from release until onRefreshComplete.
     */
    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    private T mRefreshableView;
    private Mode mMode;
    /**
     * Edge of the current or last drag, always PULL_FROM_START or PULL_FROM_END, never BOTH; it
     * chooses the header or the footer.
     */
    private Mode mCurrentMode;
    private AnimationStyle mLoadingAnimationStyle;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    private ILoadingLayout mLoadingLayoutProxy;
    private State mState = State.RESET;
    private OnRefreshListener2<T> mOnRefreshListener;
    private boolean mIsBeingDragged = false;
    /**
     * Y where the finger went down; pullEvent measures the whole pull from here, so the slop
     * distance moved before the drag began counts too.
     */
    private float mInitialMotionY;
    private float mLastMotionY;
    /**
     * Read only to compare sideways movement with vertical movement when deciding whether to start
     * a drag.
     */
    private float mLastMotionX;
    private int mTouchSlop;
    /**
     * Half of this view's height once measured; 0 before the first onSizeChanged, so until then
     * setHeaderScroll clamps every scroll to 0.
     */
    private int mMaximumPullScroll;
    /**
     * Animator of the latest smoothScrollTo; kept so a new scroll or a new drag can cancel it.
     */
    private ValueAnimator mScrollAnimator;

    /**
     * Without a mode the view pulls both ways.
     */
    public PullToRefreshBase(Context context) {
        this(context, null, Mode.BOTH, AnimationStyle.ROTATE_3D);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, Mode.BOTH, AnimationStyle.ROTATE_3D);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, null, mode, AnimationStyle.ROTATE_3D);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        this(context, null, mode, animStyle);
    }

    private PullToRefreshBase(Context context, AttributeSet attrs, Mode mode, AnimationStyle animStyle) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMode = mode;
        // With BOTH, the header edge is assumed until a drag picks an edge.
        mCurrentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
        mLoadingAnimationStyle = animStyle;

        // Weight 1 gives the refreshable view exactly this view's height once the header and
        // footer take their fixed heights inside the negative padding.
        mRefreshableView = createRefreshableView(context, attrs);
        super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // An empty attribute list, so this array carries no values; it is only handed to the
        // loading layouts.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[0]);
        if (mode.showHeaderLoadingLayout()) {
            // The header is built as a PULL_FROM_START layout, so it shows the pull label and
            // keeps its content at its bottom edge, next to the content; index 0 puts it above the
            // refreshable view.
            mHeaderLayout = createLoadingLayout(context, Mode.PULL_FROM_START, a);
            super.addView(mHeaderLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (mode.showFooterLoadingLayout()) {
            mFooterLayout = createLoadingLayout(context, Mode.PULL_FROM_END, a);
            // Index -1 appends the footer after the refreshable view.
            super.addView(mFooterLayout, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        a.recycle();
        mLoadingLayoutProxy = new LoadingLayoutProxy();
    }

    /**
     * Children declared in XML go into the refreshable view, not next to it.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The constructor adds its own children through super.addView, so only children added
        // after it, such as those inflated from XML, reach this branch; a ScrollView holds at most
        // one child.
        if (mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        // The style's factory also gets the subclass's scroll direction.
        return mLoadingAnimationStyle.createLoadingLayout(context, mode, getPullToRefreshScrollDirection(), attrs);
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * Label, icon and enabled settings made here go to both the header and the footer.
     */
    public final ILoadingLayout getLoadingLayoutProxy() {
        return mLoadingLayoutProxy;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Without a listener a pull still shows the header but a release only scrolls back.
     */
    public final void removeListeners() {
        mOnRefreshListener = null;
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING;
    }

    public final boolean isBeingDragged() {
        return mIsBeingDragged;
    }

    public final void onRefreshComplete() {
        // Does nothing unless a refresh is running, so an extra call leaves the state alone.
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    /**
     * Animates this container's scroll to the value; 0 hides the header and footer, negative
     * values show the header, positive ones the footer.
     */
    public final void smoothScrollTo(int scrollValue) {
        // Cancelling first keeps two animators from setting the scroll at the same time.
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
        }
        int oldScrollValue = getScrollY();
        // When already at the target no animator starts, and any earlier one stays cancelled.
        if (oldScrollValue != scrollValue) {
            mScrollAnimator = ValueAnimator.ofInt(oldScrollValue, scrollValue);
            mScrollAnimator.setDuration(SMOOTH_SCROLL_DURATION_MS);
            mScrollAnimator.setInterpolator(new DecelerateInterpolator());
            mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Goes through setHeaderScroll, so animated values are clamped like dragged
                    // ones.
                    setHeaderScroll((Integer) animation.getAnimatedValue());
                }
            });
            mScrollAnimator.start();
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        // Up or cancel ends any drag; returning false lets the child still receive the event.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        // Once a drag has started, every later event is taken from the child and goes to
        // onTouchEvent.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Starting points for the slop test and for the pull distance.
                mLastMotionY = mInitialMotionY = event.getY();
                mLastMotionX = event.getX();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Touches are taken while a refresh runs, so the content cannot be scrolled then.
                if (isRefreshing()) {
                    return true;
                }
                final float y = event.getY();
                final float diff = y - mLastMotionY;
                final float oppositeDiff = event.getX() - mLastMotionX;
                // With a slop of 16 px, a move of 20 px down and 5 px sideways can start a drag,
                // while 20 px down and 30 px sideways cannot and stays with the child.
                if (Math.abs(diff) > mTouchSlop && Math.abs(diff) > Math.abs(oppositeDiff)) {
                    // A positive diff means the finger moved down, a pull at the top; the header
                    // is checked first when both edges are allowed.
                    if (mMode.showHeaderLoadingLayout() && diff >= 1f && isReadyForPullStart()) {
                        startDrag(y, Mode.PULL_FROM_START);
                    } else if (mMode.showFooterLoadingLayout() && diff <= -1f && isReadyForPullEnd()) {
                        startDrag(y, Mode.PULL_FROM_END);
                    }
                }
                break;
        }
        // True from the first accepted move on, which takes the rest of the gesture from the
        // child.
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed during a refresh, so no drag can start then.
        if (isRefreshing()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = mInitialMotionY = event.getY();
                mLastMotionX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    mLastMotionY = event.getY();
                    // pullEvent reads the mLastMotionY just stored.
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Releasing in PULL_TO_REFRESH, before passing the content height, or with no
                    // listener set, scrolls back through RESET instead.
                    if (mState == State.RELEASE_TO_REFRESH && mOnRefreshListener != null) {
                        setState(State.REFRESHING);
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                break;
        }
        // Touches that are no pull reach this view's own click listener.
        return super.onTouchEvent(event);
    }

    /**
     * The header and footer are as tall as half this view, so a pull can go that far; the
     * negative padding keeps both out of sight at scroll 0.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a height of 800 px this gives 400 px for the header, the footer and the scroll
        // limit.
        mMaximumPullScroll = Math.round(h / FRICTION);
        int paddingTop = 0;
        int paddingBottom = 0;
        if (mHeaderLayout != null) {
            mHeaderLayout.getLayoutParams().height = mMaximumPullScroll;
            paddingTop = -mMaximumPullScroll;
        }
        if (mFooterLayout != null) {
            mFooterLayout.getLayoutParams().height = mMaximumPullScroll;
            paddingBottom = -mMaximumPullScroll;
        }
        // Left and right padding are kept; top and bottom are replaced, so they stay 0 for an edge
        // that has no loading layout.
        setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), paddingBottom);
        // A layout pass is running, so the new heights are applied in the next one.
        post(new Runnable() {
            @Override
            public void run() {
                if (mHeaderLayout != null) {
                    mHeaderLayout.requestLayout();
                }
                if (mFooterLayout != null) {
                    mFooterLayout.requestLayout();
                }
                requestLayout();
            }
        });
    }

    private void startDrag(float y, Mode mode) {
        // Stops a running scroll back so the finger takes over from the current position.
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
        }
        // Only the last Y moves to the drag start; mInitialMotionY stays at the touch-down point.
        mLastMotionY = y;
        mIsBeingDragged = true;
        mCurrentMode = mode;
    }

    /**
     * Moves the container with the finger and switches between the pull and release states at
     * the height of the loading layout's content.
     */
    private void pullEvent() {
        final int newScrollValue;
        final int itemDimension;
        if (mCurrentMode == Mode.PULL_FROM_END) {
            // Finger from 500 up to 260 gives 240 / 2 = 120 px of footer; if the finger goes back
            // below its start, max clamps to 0 so a push never shows the header.
            newScrollValue = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
            itemDimension = mFooterLayout.getContentSize();
        } else {
            // Pulls give negative scroll values: finger from 300 down to 540 gives -120.
            newScrollValue = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
            itemDimension = mHeaderLayout.getContentSize();
        }
        setHeaderScroll(newScrollValue);

        // At scroll 0 the state and layout are left as they are.
        if (newScrollValue != 0) {
            // Share of the content height revealed: 100 px of a 120 px frame gives about 0.83;
            // past 1 the release arms.
            getCurrentLayout().onPull(Math.abs(newScrollValue) / (float) itemDimension);
            // With a 120 px content height: scroll -100 sets PULL_TO_REFRESH, -130 sets
            // RELEASE_TO_REFRESH, and back to -100 sets PULL_TO_REFRESH again; the first move out
            // of RESET always enters the pull state.
            if (mState != State.PULL_TO_REFRESH && itemDimension >= Math.abs(newScrollValue)) {
                setState(State.PULL_TO_REFRESH);
            } else if (mState == State.PULL_TO_REFRESH && itemDimension < Math.abs(newScrollValue)) {
                setState(State.RELEASE_TO_REFRESH);
            }
        }
    }

    private void setHeaderScroll(int value) {
        // Clamps to plus or minus the limit: with a limit of 400, 520 becomes 400 and -520 becomes
        // -400.
        value = Math.min(mMaximumPullScroll, Math.max(-mMaximumPullScroll, value));
        scrollTo(0, value);
    }

    private LoadingLayout getCurrentLayout() {
        // Since mCurrentMode is never BOTH, this is the layout of the edge dragged last.
        return mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
    }

    /**
     * Refreshing keeps the loading layout's content in view and calls the listener for the
     * direction pulled.
     */
    private void setState(State state) {
        mState = state;
        switch (state) {
            case RESET:
                // Cleared here too because RESET is also entered from onRefreshComplete, outside
                // the touch methods.
                mIsBeingDragged = false;
                if (mHeaderLayout != null) {
                    // Both layouts are reset so each shows its idle label again, whichever one was
                    // used.
                    mHeaderLayout.reset();
                }
                if (mFooterLayout != null) {
                    mFooterLayout.reset();
                }
                // Scroll 0 hides the header and footer behind the negative padding.
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                getCurrentLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                getCurrentLayout().releaseToRefresh();
                break;
            case REFRESHING:
                getCurrentLayout().refreshing();
                // Scrolls back to the content height so only the inner frame stays visible; the
                // listener is called after the animation starts.
                if (mCurrentMode == Mode.PULL_FROM_END) {
                    smoothScrollTo(mFooterLayout.getContentSize());
                    mOnRefreshListener.onPullUpToRefresh(this);
                } else {
                    smoothScrollTo(-mHeaderLayout.getContentSize());
                    mOnRefreshListener.onPullDownToRefresh(this);
                }
                break;
        }
    }

    private class LoadingLayoutProxy implements ILoadingLayout {

        /**
         * Built again on every call from the current fields; each Mode shows a header or a footer,
         * so the array never holds null.
         */
        private LoadingLayout[] layouts() {
            if (mHeaderLayout != null && mFooterLayout != null) {
                return new LoadingLayout[] {mHeaderLayout, mFooterLayout};
            }
            return new LoadingLayout[] {mHeaderLayout != null ? mHeaderLayout : mFooterLayout};
        }

        @Override
        public void setPullLabel(CharSequence label) {
            // Each setter forwards the same value to every existing layout in turn.
            for (LoadingLayout layout : layouts()) {
                layout.setPullLabel(label);
            }
        }

        @Override
        public void setReleaseLabel(CharSequence label) {
            for (LoadingLayout layout : layouts()) {
                layout.setReleaseLabel(label);
            }
        }

        @Override
        public void setPushLabel(CharSequence label) {
            for (LoadingLayout layout : layouts()) {
                layout.setPushLabel(label);
            }
        }

        @Override
        public void setRefreshingLabel(CharSequence label) {
            for (LoadingLayout layout : layouts()) {
                layout.setRefreshingLabel(label);
            }
        }

        @Override
        public void setLoadingDrawable(Drawable drawable) {
            for (LoadingLayout layout : layouts()) {
                layout.setLoadingDrawable(drawable);
            }
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            for (LoadingLayout layout : layouts()) {
                layout.setLastUpdatedLabel(label);
            }
        }

        @Override
        public void setIsEnabled(boolean isEnabled) {
            for (LoadingLayout layout : layouts()) {
                layout.setIsEnabled(isEnabled);
            }
        }

        @Override
        public void setTextTypeface(Typeface typeface) {
            // Only the label's typeface changes; the icon and progress view are not touched.
            for (LoadingLayout layout : layouts()) {
                layout.setTextTypeface(typeface);
            }
        }
    }
}
