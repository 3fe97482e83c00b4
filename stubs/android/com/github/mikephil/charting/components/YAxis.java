// Stand-in for MPAndroidChart 2.x: a y axis; its maximum scales the bars (no labels are drawn).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private float mAxisMaximum = Float.NaN;

    public void setAxisMaxValue(float max) {
        mAxisMaximum = max;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
