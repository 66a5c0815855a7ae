package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

// Stand-in for MPAndroidChart's IPieDataSet: the slices of a pie and their colours.
public interface IPieDataSet {
    int getEntryCount();

    PieEntry getEntryForIndex(int index);

    int getColor(int index);
}
