/*
 * Drives a side panel by resizing the note container's width. When closed, the container spans the
 * screen; when opened, it shrinks by the services-container width, leaving a strip of that width
 * beside it. onInterceptTouchEvent claims horizontal drags, and SwipeTouchListener then resizes
 * the container live and, on release, animates it fully open or closed. init must run after
 * inflation, because it reads noteContainer, which onFinishInflate looks up. Closing posts
 * MainContainerClosedEvent on the shared bus and opening hides the soft keyboard, each 500 ms
 * after the animation starts.
 */
package com.lorroza.android.note.ui.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.lorroza.android.note.R;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.MainContainerClosedEvent;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.squareup.otto.Bus;

public class MainContainerView extends RelativeLayout {

    /**
     * Raw x of the previous event; each move resizes the container by the difference from this
     * value.
     */
    private float lastX;
    /**
     * Raw position where the gesture went down, used to measure the total drag and to tell
     * vertical movement from horizontal.
     */
    private float downX;
    private float downY;
    private float screenWidth;
    /**
     * Width the container gives up when opened. It is also the reference distance for animation
     * timing and for the half-way snap threshold.
     */
    private float serviceContainerWidth;
    private View noteContainer;
    private long configShortAnimationTime;
    private boolean opened;
    private Bus bus = BusProvider.getBus();

    /**
     * Set to false on the first move the swipe listener handles and back to true on its up event;
     * while false, an up or cancel is intercepted.
     */
    private boolean dragCompleted = true;
    /**
     * Three times the system touch slop, so small jitters neither start a horizontal drag nor
     * count as a vertical scroll.
     */
    private int touchSlop;
    /**
     * Once a gesture moves vertically past touchSlop, its later move events are no longer checked
     * for interception.
     */
    private boolean verticalScroll;

    /**
     * Reset to false once the opening animation's delayed task hides the keyboard.
     */
    boolean keyboardShowing;

    public MainContainerView(Context context) {
        super(context);
    }

    public MainContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Requires onFinishInflate to have run, since initSize reads noteContainer's layout params
     * when opened is true.
     */
    public void init(Context context, boolean opened) {

        this.opened = opened;

        setOnTouchListener(new SwipeTouchListener());

        serviceContainerWidth = getResources().getDimension(R.dimen.services_container_width);

        screenWidth = getScreenWidth();

        initSize();

        // Duration of a full open or close animation
        configShortAnimationTime = 500;

        // for touch intercept
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 3;

    }

    /**
     * Only the opened state needs a resize here; a closed container keeps its inflated width.
     */
    private void initSize() {

        if (opened) {
            final ViewGroup.LayoutParams params = noteContainer.getLayoutParams();
            params.width = (int) (screenWidth - serviceContainerWidth);
            noteContainer.setLayoutParams(params);
        }

    }

    /**
     * Recomputes the screen width and snaps the container to the width for its current state,
     * without animation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        screenWidth = getScreenWidth();

        invalidate();

        if (opened) {
            noteContainer.getLayoutParams().width = (int) (screenWidth - serviceContainerWidth);
        } else {
            noteContainer.getLayoutParams().width = (int) (screenWidth);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        noteContainer = findViewById(R.id.note_container);
    }

    /**
     * The cast requires the view's context to be an Activity; any other context throws
     * ClassCastException.
     */
    private int getScreenWidth() {
        Point size = new Point();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * Decides whether a gesture goes to SwipeTouchListener instead of the child views. A down
     * event only records positions. A move of more than touchSlop horizontally, with no earlier
     * vertical scroll, claims the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                downX = event.getRawX();
                downY = event.getRawY();

                verticalScroll = false;

                break;

            // UP falls through so that UP and CANCEL share the same handling.
            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL:

                float deltaX = event.getRawX() - downX;

                // A short tap on the opened container closes the panel. For example, with
                // touchSlop 24 and the right edge at 600, an up event 10 px from its down point at
                // x 300 calls close.
                if (Math.abs(deltaX) < touchSlop && opened && event.getRawX() < noteContainer.getRight()) {
                    close();
                    return true;
                } else if (!dragCompleted) {
                    return true;
                } else {
                    return false;
                }

            case MotionEvent.ACTION_MOVE:

                if (!verticalScroll) {

                    float x = event.getRawX();
                    float y = event.getRawY();

                    float xDiff = Math.abs(x - downX);
                    float yDiff = Math.abs(y - downY);

                    // Vertical movement is tested first, so a diagonal drag past the slop on both
                    // axes counts as vertical.
                    if (Math.abs(yDiff) > touchSlop) {
                        verticalScroll = true;
                    } else if (Math.abs(xDiff) > touchSlop) {
                        return true;
                    }

                }

        }

        return false;

    }

    /**
     * Handles a claimed gesture. Returning true on down makes the view deliver the rest of the
     * gesture here. Each move resizes the container, and the up event snaps it open or closed.
     */
    private class SwipeTouchListener implements OnTouchListener {
        boolean toRight;

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:

                    return true;

                case MotionEvent.ACTION_UP:

                    float deltaX = motionEvent.getRawX() - downX;
                    toRight = deltaX > 0;

                    //dragged more than half
                    if (Math.abs(deltaX) > serviceContainerWidth / 2) {
                        animateNoteContainer(toRight);

                    }
                    //dragged less than half
                    else if (Math.abs(deltaX) < serviceContainerWidth / 2) {
                        if ((opened && toRight) || (!opened && !toRight)) {
                            animateNoteContainer(!toRight);
                        }

                    }

                    downX = 0;
                    lastX = 0;

                    dragCompleted = true;

                    break;

                case MotionEvent.ACTION_MOVE:

                    dragCompleted = false;

                    // Delta since the last event, not since the down, so the width follows the
                    // finger step by step.
                    float xMove = motionEvent.getRawX() - lastX;

                    final ViewGroup.LayoutParams params = noteContainer.getLayoutParams();

                    //check if within range
                    if ((noteContainer.getRight() + xMove >= (screenWidth - serviceContainerWidth))
                            && (noteContainer.getRight() + xMove <= screenWidth)) {

                        params.width = (int) (noteContainer.getWidth() + xMove);

                        noteContainer.setLayoutParams(params);

                    }

                    // Updated even when the move was dropped, so the skipped distance is not
                    // applied by a later event.
                    lastX = motionEvent.getRawX();
                    break;

            }

            return false;

        }
    }

    /**
     * Animates the width from the current right edge to the closed (full screen) or opened target,
     * and sets opened immediately rather than at the end. Duration scales with the distance left:
     * 500 ms covers a full services width, so 150 px of a 300 px width takes 250 ms.
     */
    private void animateNoteContainer(boolean toRight) {
        final ViewGroup.LayoutParams params = noteContainer.getLayoutParams();
        final int from = noteContainer.getRight();
        long animTime;

        // collapsing right
        if (toRight) {
            opened = false;

            // Fires after a fixed 500 ms, however long the animation actually runs.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    bus.post(new MainContainerClosedEvent());
                }
            }, 500);

            final int to = (int) screenWidth;
            animTime = (long) (configShortAnimationTime * Math.abs((from - to) / serviceContainerWidth));

            ValueAnimator va = ValueAnimator.ofInt(from, (int) screenWidth).setDuration(animTime);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.width = (Integer) valueAnimator.getAnimatedValue();
                    noteContainer.setLayoutParams(params);
                }
            });
            va.start();
        }
        // expanding left
        else {
            opened = true;


            postDelayed(new Runnable() {
                @Override
                public void run() {
                    VisualUtils.hideKeyboard(MainContainerView.this, getContext());
                    keyboardShowing = false;
                }
            }, 500);


            // One pixel wider than the opened width used by initSize and onConfigurationChanged.
            final int to = (int) (screenWidth - serviceContainerWidth + 1);
            animTime = (long) (configShortAnimationTime * Math.abs((from - to) / serviceContainerWidth));

            ValueAnimator va = ValueAnimator.ofInt(from, to).setDuration(animTime);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.width = (Integer) valueAnimator.getAnimatedValue();
                    noteContainer.setLayoutParams(params);
                }
            });
            va.start();

        }

    }

    public interface Callbacks {
        public void onClosed();
        public void onOpened();
    }

    /**
     * Also runs when the panel is already closed; the duration then computes to 0 and the closed
     * event is still posted.
     */
    public void close() {
        animateNoteContainer(true);
    }

    public boolean isOpened() {
        return opened;
    }
}
