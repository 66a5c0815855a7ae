package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

// Stand-in for MPAndroidChart's IBarDataSet: a row of bars in one colour.
public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();
}
