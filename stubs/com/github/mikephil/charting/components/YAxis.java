package com.github.mikephil.charting.components;

// Stand-in for MPAndroidChart's YAxis: keeps the settings it is given; the stand-in charts draw no axes.
public class YAxis {
    private boolean enabled = true;
    private int textColor;
    private float axisMinimum;
    private float gridDashLength;
    private float gridDashSpace;
    private float gridDashPhase;
    private float spaceBottom;
    private float granularity;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Only stored; the stub bar chart starts its bars at zero whatever minimum is set, while
     * MPAndroidChart scales to it.
     */
    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        this.gridDashLength = lineLength;
        this.gridDashSpace = spaceLength;
        this.gridDashPhase = phase;
    }

    public void setSpaceBottom(float spaceBottom) {
        this.spaceBottom = spaceBottom;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }
}
