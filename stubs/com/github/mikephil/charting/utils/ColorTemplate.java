package com.github.mikephil.charting.utils;

// Stand-in for MPAndroidChart's ColorTemplate: two small sets of ARGB colours for data sets.
public final class ColorTemplate {

    public static final int[] MATERIAL_COLORS = {
            0xFF43A047, 0xFFFDD835, 0xFFE53935, 0xFF1E88E5
    };

    public static final int[] COLORFUL_COLORS = {
            0xFF8E24AA, 0xFFFB8C00, 0xFF00ACC1, 0xFF7CB342, 0xFF6D4C41
    };

    private ColorTemplate() {
    }
}
