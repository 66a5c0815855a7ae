package com.github.mikephil.charting.components;

import java.util.List;

// Stand-in for MPAndroidChart's Legend: the chart fills in one entry per slice when it gets its data;
// the stand-in charts do not draw it.
public class Legend {
    private boolean enabled = true;
    private LegendEntry[] entries = new LegendEntry[0];

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LegendEntry[] getEntries() {
        return entries;
    }

    public void setEntries(List<LegendEntry> entries) {
        this.entries = entries.toArray(new LegendEntry[0]);
    }
}
