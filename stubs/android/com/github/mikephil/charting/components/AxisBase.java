// Stand-in for MPAndroidChart 2.x: an axis's label style; grid and axis lines are not drawn here.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase {

    private boolean mDrawLabels = true;
    private float mTextSize = 10f;
    private int mTextColor = Color.BLACK;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
