/*
 * A marker drawn over a tapped chart point. refreshContent writes the entry's value with its
 * rounded percentage of the total given to the constructor, and the two offsets place the box
 * centred above the point.
 */
package com.lorbetra.swaponceandroid.utils;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.lorbetra.swaponceandroid.R;

/**
 * The age chart's marker: the tapped bar's count and its share of total.
 */
public class CustomMarkerView extends MarkerView {

    private TextView tvContent;
    private int total;

    public CustomMarkerView(Context context, int layoutResource, int total) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
        this.total = total;
    }

    @Override
    public void refreshContent(Entry e, int dataSetIndex) {
        // The value is cut to an int. Example: a value of 3 with a total of 8 shows "3 (38%)",
        // because 37.5 rounds up.
        int count = (int) e.getVal();
        // An empty chart has a total of 0, which would divide by zero.
        tvContent.setText(count + " (" + (total > 0 ? Math.round(count * 100f / total) : 0) + "%)");
    }

    @Override
    public int getXOffset() {
        // centres the marker horizontally over the bar
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset() {
        // places the marker above the bar
        return -getHeight();
    }
}
