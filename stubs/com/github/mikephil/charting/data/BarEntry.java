package com.github.mikephil.charting.data;

// Stand-in for MPAndroidChart's BarEntry: the height of one bar.
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }

    // The extra data object is not needed by the stand-in chart, so it is not kept.
    public BarEntry(float x, float y, Object data) {
        super(x, y);
    }
}
