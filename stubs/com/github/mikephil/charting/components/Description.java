package com.github.mikephil.charting.components;

// Stand-in for MPAndroidChart's Description: the chart's caption, which the stand-in charts do not draw.
public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
