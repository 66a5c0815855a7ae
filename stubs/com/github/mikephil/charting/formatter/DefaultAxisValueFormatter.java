package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

// Stand-in for MPAndroidChart's DefaultAxisValueFormatter: writes a value with a fixed number of decimals.
public class DefaultAxisValueFormatter extends ValueFormatter {
    private final DecimalFormat format;

    public DefaultAxisValueFormatter(int digits) {
        // Unlike MPAndroidChart's pattern, this one has no thousands grouping separators.
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('0');
            }
        }
        format = new DecimalFormat(pattern.toString());
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
