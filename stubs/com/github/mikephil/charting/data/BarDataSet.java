package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

// Stand-in for MPAndroidChart's BarDataSet: keeps its bars, their colour and the value settings.
// The label is not kept (the stand-in chart draws no legend for bars).
public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> entries;
    /**
     * Bars are grey by default in this stub, whereas MPAndroidChart starts a data set with a light
     * blue.
     */
    private int color = Color.GRAY;
    private float valueTextSize;
    private int valueTextColor;
    private ValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = new ArrayList<>(entries);
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
