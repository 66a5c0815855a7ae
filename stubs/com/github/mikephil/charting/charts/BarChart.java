package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

// Stand-in for MPAndroidChart's BarChart: keeps the data and settings it is given and draws plain bars
// from zero, side by side when there are several data sets; no axes, labels or touch handling.
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint();
    private BarData data;
    private int gridBackgroundColor;
    private boolean scaleYEnabled = true;
    private boolean touchEnabled = true;
    /**
     * The listener is stored but never called in this stub, which handles no touch; MPAndroidChart
     * calls it when a value is tapped.
     */
    private OnChartValueSelectedListener listener;
    private Highlight highlight;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setGridBackgroundColor(int color) {
        this.gridBackgroundColor = color;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void highlightValue(Highlight highlight) {
        this.highlight = highlight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When there is no data this stub draws nothing, whereas MPAndroidChart writes its no-data
        // text in the view.
        if (data == null) {
            return;
        }
        List<IBarDataSet> dataSets = data.getDataSets();
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = 0;
        for (IBarDataSet dataSet : dataSets) {
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                BarEntry entry = dataSet.getEntryForIndex(i);
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                maxY = Math.max(maxY, entry.getY());
            }
        }
        if (minX > maxX || maxY <= 0) {
            return;
        }

        // one slot per x unit, bars centred in their slot
        float slotWidth = getWidth() / (maxX - minX + 1);
        float barWidth = data.getBarWidth() * slotWidth;
        float groupWidth = barWidth * dataSets.size();
        for (int s = 0; s < dataSets.size(); s++) {
            IBarDataSet dataSet = dataSets.get(s);
            paint.setColor(dataSet.getColor());
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                BarEntry entry = dataSet.getEntryForIndex(i);
                float left = (entry.getX() - minX) * slotWidth + (slotWidth - groupWidth) / 2 + s * barWidth;
                // Negative values become zero-height bars here, unlike MPAndroidChart, which draws
                // them below the zero line; a stacked entry is one bar of its total in a single
                // colour.
                float top = getHeight() * (1 - Math.max(entry.getY(), 0) / maxY);
                canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
            }
        }
    }
}
