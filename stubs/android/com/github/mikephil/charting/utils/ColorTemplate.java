// Stand-in for MPAndroidChart 2.x: ColorTemplate with only the app's own palettes.
package com.github.mikephil.charting.utils;

public class ColorTemplate {

    public static final int[] TYPE_COLORS = { 0xFF2E86C1, 0xFFE67E22, 0xFF27AE60, 0xFF8E44AD, 0xFFC0392B,
            0xFF16A085, 0xFFF1C40F, 0xFF7F8C8D, 0xFFD35400, 0xFF2C3E50 };

    public static final int[] GENDER_COLORS = { 0xFF3498DB, 0xFFE84393 };

    public static final int[] Age_COLORS = { 0xFF1ABC9C, 0xFF3498DB, 0xFF9B59B6, 0xFFE67E22, 0xFFE74C3C,
            0xFF95A5A6 };
}
