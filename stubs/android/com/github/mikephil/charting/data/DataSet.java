// Stand-in for MPAndroidChart 2.x: the entries of one data set and their colours.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> mYVals;
    private List<Integer> mColors = new ArrayList<Integer>();

    public DataSet(List<T> yVals, String label) {
        mYVals = yVals;
        mColors.add(0xFF8CEAFF);
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public T getEntryForXIndex(int xIndex) {
        for (T e : mYVals)
            if (e.getXIndex() == xIndex)
                return e;
        return null;
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public void setColors(int[] colors) {
        mColors = new ArrayList<Integer>();
        for (int c : colors)
            mColors.add(c);
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }
}
