// Stand-in for MPAndroidChart 2.x PieChart: draws the slices as arcs (a ring when the hole is on)
// with each slice's value, as a percentage of the whole when asked, through the value formatter.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

public class PieChart extends Chart<PieData> {

    private boolean mUsePercentValues, mDrawHole = true;
    private float mHoleRadiusPercent = 50f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    // The hole is always left undrawn (see-through).
    public void setHoleColorTransparent(boolean enable) {
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || mData.getDataSets().isEmpty())
            return;
        PieDataSet set = mData.getDataSetByIndex(0);
        float sum = 0;
        for (Entry e : set.getYVals())
            sum += e.getVal();
        if (sum <= 0)
            return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 4 * mDensity;
        float hole = mDrawHole ? radius * mHoleRadiusPercent / 100f : 0;
        float ring = radius - hole, mid = hole + ring / 2;
        RectF oval = new RectF(cx - mid, cy - mid, cx + mid, cy + mid);
        ValueFormatter fmt = mData.getValueFormatter();
        float angle = 270f;
        for (int i = 0; i < set.getYVals().size(); i++) {
            Entry e = set.getYVals().get(i);
            float sweep = e.getVal() / sum * 360f;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(ring);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, false, mPaint);
            float value = mUsePercentValues ? e.getVal() / sum * 100f : e.getVal();
            double a = Math.toRadians(angle + sweep / 2);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mData.getValueTextColor());
            mPaint.setTextSize(mData.getValueTextSize() * mDensity);
            mPaint.setTypeface(mData.getValueTypeface());
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Only the value is drawn on each slice; MPAndroidChart by default also draws the
            // slice's x label, which is left out here.
            canvas.drawText(fmt != null ? fmt.getFormattedValue(value) : String.valueOf(value),
                    cx + (float) Math.cos(a) * mid, cy + (float) Math.sin(a) * mid, mPaint);
            angle += sweep;
        }
    }
}
