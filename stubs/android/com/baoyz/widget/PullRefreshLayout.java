// Stand-in for PullRefreshLayout (baoyz): a layout around a list; pulling the list down from its top
// further than the refresh distance calls OnRefreshListener.onRefresh().
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Takes over a downward drag when the child is at its top and no refresh runs. The child follows
 * at half the drag, up to 64 dp. Releasing past 64 dp sets refreshing and calls the listener.
 */
public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY;
    private final int mSlop, mDistance;

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDistance = (int) (64 * getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    private boolean canChildScrollUp() {
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            mDownY = ev.getY();
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE)
            return !mRefreshing && ev.getY() - mDownY > mSlop && !canChildScrollUp();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (child != null && !mRefreshing)
                child.setTranslationY(Math.max(0, Math.min(dy / 2, mDistance)));
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (child != null)
                child.setTranslationY(0);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mRefreshing && dy > mDistance
                    && !canChildScrollUp()) {
                mRefreshing = true;
                if (mListener != null)
                    mListener.onRefresh();
            }
            break;
        }
        return true;
    }
}
