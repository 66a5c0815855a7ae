package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

// Stand-in for MPAndroidChart's PieChart: keeps the data and settings it is given, fills the legend
// with one entry per slice (its label and colour) and draws plain slices; no texts or touch handling.
public class PieChart extends View {
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF pieBounds = new RectF();
    private PieData data;
    private Description description = new Description();
    private boolean usePercentValues;
    /**
     * Ignored by this stub, which always draws full slices; MPAndroidChart draws a centre hole
     * unless this is turned off.
     */
    private boolean drawHoleEnabled = true;
    private boolean touchEnabled = true;
    private int entryLabelColor;
    private OnChartValueSelectedListener listener;
    private Highlight highlight;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHoleEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
    }

    public void setData(PieData data) {
        this.data = data;
        // A null argument throws here at getDataSet, unlike MPAndroidChart, which stores null and
        // returns.
        IPieDataSet dataSet = data.getDataSet();
        List<LegendEntry> legendEntries = new ArrayList<>();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            legendEntries.add(new LegendEntry(dataSet.getEntryForIndex(i).getLabel(), dataSet.getColor(i)));
        }
        legend.setEntries(legendEntries);
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void highlightValue(Highlight highlight) {
        this.highlight = highlight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            // With no data this stub draws nothing, whereas MPAndroidChart writes its no-data
            // text.
            return;
        }
        float sum = data.getYValueSum();
        if (sum <= 0) {
            return;
        }

        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        pieBounds.set(left, top, left + size, top + size);

        // slices clockwise from twelve o'clock
        IPieDataSet dataSet = data.getDataSet();
        float startAngle = -90;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            float sweepAngle = 360 * dataSet.getEntryForIndex(i).getValue() / sum;
            paint.setColor(dataSet.getColor(i));
            canvas.drawArc(pieBounds, startAngle, sweepAngle, true, paint);
            startAngle += sweepAngle;
        }
    }
}
