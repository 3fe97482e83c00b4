// Stand-in for MPAndroidChart 2.x: a view that keeps its data, draws it plainly with Canvas and,
// when an entry is highlighted and a MarkerView is set, shows the marker as a child at that entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends ViewGroup {

    protected T mData;
    protected boolean mTouchEnabled = true;
    protected Highlight[] mIndicesToHighlight;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;
    private MarkerView mMarkerView;
    private int mMarkerX, mMarkerY;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        mData = data;
        highlightValues(null);
        invalidate();
    }

    public T getData() {
        return mData;
    }

    // No description text is drawn by this stand-in.
    public void setDescription(String desc) {
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    // As in 2.0.x/2.1.x a tap still highlights and shows the marker whatever this says.
    public void setHighlightEnabled(boolean enabled) {
    }

    public void setMarkerView(MarkerView v) {
        if (mMarkerView != null && mMarkerView.getParent() == this)
            removeView(mMarkerView);
        mMarkerView = v;
    }

    // Drawing is immediate here; there is no animation.
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
        if (mMarkerView == null)
            return;
        Entry e = null;
        if (mIndicesToHighlight != null && mData != null)
            e = mData.getDataSetByIndex(highs[0].getDataSetIndex()).getEntryForXIndex(highs[0].getXIndex());
        if (e == null) {
            if (mMarkerView.getParent() == this)
                removeView(mMarkerView);
            return;
        }
        mMarkerView.refreshContent(e, highs[0].getDataSetIndex());
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mMarkerView.measure(unspecified, unspecified);
        mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
        float[] pos = getMarkerPosition(e, highs[0].getDataSetIndex());
        // Kept inside the chart so that a marker over a tall bar is not cut off.
        mMarkerX = Math.max(0, Math.min((int) pos[0] + mMarkerView.getXOffset(), getWidth() - mMarkerView.getWidth()));
        mMarkerY = Math.max(0, Math.min((int) pos[1] + mMarkerView.getYOffset(), getHeight() - mMarkerView.getHeight()));
        // The library draws the marker straight onto the chart's canvas; here it becomes a real
        // child view, placed at mMarkerX/mMarkerY by onLayout.
        if (mMarkerView.getParent() != this)
            addView(mMarkerView);
        requestLayout();
    }

    /** Where the marker of an entry is anchored, before its offsets. */
    protected float[] getMarkerPosition(Entry e, int dataSetIndex) {
        // Every entry's marker is anchored at the view's centre unless a subclass overrides this,
        // whereas MPAndroidChart anchors it at the entry's drawn point.
        return new float[] { getWidth() / 2f, getHeight() / 2f };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMarkerView != null && mMarkerView.getParent() == this) {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mMarkerView.measure(unspecified, unspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mMarkerView != null && mMarkerView.getParent() == this)
            mMarkerView.layout(mMarkerX, mMarkerY, mMarkerX + mMarkerView.getMeasuredWidth(),
                    mMarkerY + mMarkerView.getMeasuredHeight());
    }
}
