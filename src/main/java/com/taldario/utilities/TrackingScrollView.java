/*
 * A NestedScrollView that passes every scroll change to one optional listener. onScrollChanged
 * first runs the normal scroll handling, then calls the listener with the view plus its new and
 * old x/y offsets. setOnScrollChangedListener replaces any earlier listener, and passing null
 * stops the calls.
 */
package com.taldario.utilities;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class TrackingScrollView extends NestedScrollView {

    public TrackingScrollView(Context context, AttributeSet attrs)
    {
        // Passing defStyle 0 means no default style attribute is applied.
        this(context, attrs, 0);
    }

    public TrackingScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.mOnScrollChangedListener != null)
        {
            this.mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /** Register a callback to be invoked when the scroll position has changed */
    public void setOnScrollChangedListener(OnScrollChangedListener listener)
    {
        this.mOnScrollChangedListener = listener;
    }

    private OnScrollChangedListener mOnScrollChangedListener;

    public interface OnScrollChangedListener
    {
        void onScrollChanged(TrackingScrollView scrollView,  int x, int y, int oldx, int oldy);
    }
}
