package com.lorroza.android.note.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll to a listener.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Receives the distance scrolled from the top and the largest distance the content allows.
     */
    public interface OnScrollViewListener {
        void onScrollChanged(int y, int total);
    }

    private OnScrollViewListener onScrollViewListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener) {
        this.onScrollViewListener = onScrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollViewListener != null) {
            int total = getChildCount() > 0 ? Math.max(0, getChildAt(0).getHeight() - getHeight()) : 0;
            onScrollViewListener.onScrollChanged(t, total);
        }
    }
}
