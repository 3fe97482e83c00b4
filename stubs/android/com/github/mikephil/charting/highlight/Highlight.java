// Stand-in for MPAndroidChart 2.x: which entry (x index of a data set) is highlighted.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final int mXIndex, mDataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}
