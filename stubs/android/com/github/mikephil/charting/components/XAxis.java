// Stand-in for MPAndroidChart 2.x: the x axis; its labels are drawn below the bars.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        /**
         * Only BOTTOM exists here, while the library's enum also has other positions.
         */
        BOTTOM
    }

    public void setPosition(XAxisPosition pos) {
    }

    public void setSpaceBetweenLabels(int characters) {
    }
}
