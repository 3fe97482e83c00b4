// Stand-in for SlidingMenu (jfeinstein10): the behind (menu) view and the content side by side;
// showMenu() moves the content right to uncover the menu, showContent() covers it again.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;

    private final FrameLayout mBehind, mAbove;
    private final int mMargin, mSlop;
    private int mBehindOffset;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mSlidingEnabled = true, mMenuShowing, mFromMargin;
    private float mDownX;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(INVISIBLE);
        mMargin = (int) (48 * getResources().getDisplayMetrics().density);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view);
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBehindOffsetRes(int resID) {
        mBehindOffset = getResources().getDimensionPixelSize(resID);
        ((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
        mBehind.requestLayout();
    }

    public void setSlidingEnabled(boolean b) {
        mSlidingEnabled = b;
    }

    public void setTouchModeAbove(int i) {
        mTouchModeAbove = i;
    }

    // The menu always sits on the left; shadow, fade and parallax are not drawn by this stand-in.
    public void setMode(int mode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setBehindScrollScale(float f) {
    }

    public void setFadeDegree(float f) {
    }

    public void showMenu() {
        mMenuShowing = true;
        mBehind.setVisibility(VISIBLE);
        // The content jumps over at once here, while the library's showMenu() scrolls it across
        // with an animation.
        mAbove.setTranslationX(Math.max(0, getWidth() - mBehindOffset));
    }

    // The app calls showMenu(8); the argument is not used.
    public void showMenu(int unused) {
        showMenu();
    }

    public void showContent() {
        mMenuShowing = false;
        mAbove.setTranslationX(0);
        mBehind.setVisibility(INVISIBLE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mMenuShowing)
            showMenu();
    }

    // A drag to the right from the left margin opens the menu; a touch on the uncovered content closes it.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mFromMargin = !mMenuShowing && mSlidingEnabled && mTouchModeAbove == TOUCHMODE_MARGIN && mDownX < mMargin;
            return mMenuShowing && mDownX >= mAbove.getTranslationX();
        case MotionEvent.ACTION_MOVE:
            return mFromMargin && ev.getX() - mDownX > mSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // Any lift over the uncovered content closes the menu here, while the library also
            // lets the menu be dragged shut, following the finger.
            if (mMenuShowing)
                showContent();
            else if (mFromMargin && ev.getX() - mDownX > mSlop)
                showMenu();
        }
        return true;
    }
}
