package com.github.mikephil.charting.data;

// Stand-in for MPAndroidChart's BarEntry: the height of one bar, or the values stacked in it.
public class BarEntry extends Entry {
    private float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    // The extra data object is not needed by the stand-in chart, so it is not kept.
    public BarEntry(float x, float y, Object data) {
        super(x, y);
    }

    // A stacked bar: as high as its values together.
    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float val : vals) {
            sum += val;
        }
        return sum;
    }
}
