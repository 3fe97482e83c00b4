// Stand-in for MPAndroidChart 2.x: a pie chart's labels and its one data set.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class PieData extends ChartData<PieDataSet> {

    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }
}
