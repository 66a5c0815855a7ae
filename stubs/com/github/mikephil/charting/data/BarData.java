package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

// Stand-in for MPAndroidChart's BarData: the bar rows of a bar chart and the width of a bar
// (in x-axis units). The stand-in chart always draws several rows side by side, so grouping only
// keeps its settings; the entries keep their x values.
public class BarData {
    private final List<IBarDataSet> dataSets;
    private float barWidth = 0.85f;
    private float groupFromX;
    private float groupSpace;
    private float barSpace;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        this.groupFromX = fromX;
        this.groupSpace = groupSpace;
        this.barSpace = barSpace;
    }
}
