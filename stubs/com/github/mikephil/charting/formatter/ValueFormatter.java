package com.github.mikephil.charting.formatter;

// Stand-in for MPAndroidChart's ValueFormatter: turns a chart value into text; subclasses override it.
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
