// Stand-in for MPAndroidChart 2.x BarChart: draws the bars as rectangles scaled to the left axis
// maximum (or the largest value) with the x labels below; a tap on a bar highlights it and shows
// the marker for its entry, a second tap on it or a tap beside the bars hides it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Lays the bars of every data set in equal slots between the port offsets. Heights are scaled to
 * the left axis maximum or, when that is NaN, to the largest value. The x labels go below the
 * bars. A tap selects the slot under it and toggles that slot's highlight.
 */
public class BarChart extends Chart<BarData> {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
    private float mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Shadows, value labels, zooming and the grid background are not drawn by this stand-in.
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    /** Offsets (dp) of the bars' area from the view's sides. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsetLeft = left * mDensity;
        mOffsetTop = top * mDensity;
        mOffsetRight = right * mDensity;
        mOffsetBottom = bottom * mDensity;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    private int xCount() {
        return mData == null ? 0 : mData.getXVals().size();
    }

    private float slotWidth() {
        return (getWidth() - mOffsetLeft - mOffsetRight) / xCount();
    }

    private float barTop(float val) {
        float max = mAxisLeft.getAxisMaximum();
        if (Float.isNaN(max)) {
            max = 0;
            for (BarDataSet set : mData.getDataSets())
                for (BarEntry e : set.getYVals())
                    max = Math.max(max, e.getVal());
        }
        float bottom = getHeight() - mOffsetBottom;
        return max <= 0 ? bottom : bottom - Math.min(val / max, 1f) * (bottom - mOffsetTop);
    }

    @Override
    protected float[] getMarkerPosition(Entry e, int dataSetIndex) {
        return new float[] { mOffsetLeft + slotWidth() * (e.getXIndex() + 0.5f), barTop(e.getVal()) };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (xCount() == 0)
            return;
        float slot = slotWidth(), bottom = getHeight() - mOffsetBottom;
        mPaint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : mData.getDataSets()) {
            float half = slot * (1 - set.getBarSpace()) / 2;
            for (int i = 0; i < set.getYVals().size(); i++) {
                BarEntry e = set.getYVals().get(i);
                float cx = mOffsetLeft + slot * (e.getXIndex() + 0.5f);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(cx - half, barTop(e.getVal()), cx + half, bottom, mPaint);
            }
        }
        if (mXAxis.isDrawLabelsEnabled()) {
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextSize(mXAxis.getTextSize() * mDensity);
            mPaint.setTypeface(null);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xCount(); i++)
                canvas.drawText(mData.getXVals().get(i), mOffsetLeft + slot * (i + 0.5f),
                        bottom + mPaint.getTextSize() + 4 * mDensity, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled || xCount() == 0)
            return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            int x = (int) Math.floor((ev.getX() - mOffsetLeft) / slotWidth());
            // The highlight always names data set 0 and is found by slot alone, even for a tap
            // above a short bar, whereas the library picks the touched data set.
            if (x < 0 || x >= xCount() || (mIndicesToHighlight != null && mIndicesToHighlight[0].getXIndex() == x))
                highlightValues(null);
            else
                highlightValues(new Highlight[] { new Highlight(x, 0) });
        }
        return true;
    }
}
