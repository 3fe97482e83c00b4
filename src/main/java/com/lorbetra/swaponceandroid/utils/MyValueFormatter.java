/*
 * Formats chart values with digit grouping and no decimals, so 12345.6 shows as "12,346" in an
 * English locale.
 */
package com.lorbetra.swaponceandroid.utils;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Labels chart values as whole numbers.
 */
public class MyValueFormatter implements ValueFormatter {

    private DecimalFormat mFormat = new DecimalFormat("###,###,##0");

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }
}
