// Stand-in for MPAndroidChart 2.2's BarDataSet (com.github.PhilJay:MPAndroidChart, not served):
// bar entries with their label, colours, bar spacing and value formatter.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike MPAndroidChart's BarDataSet, this stub holds only entries, label, colours, bar space and
 * a formatter, with no stacked-bar or highlight settings; an empty or null colour list is ignored,
 * and an empty set reports 0 as its minimum and maximum.
 */
public class BarDataSet implements IBarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private float barSpace = 0.15f;
    private ValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.entries = yVals == null ? new ArrayList<BarEntry>() : yVals;
        this.label = label;
    }

    public void setBarSpacePercent(float percent) {
        barSpace = percent / 100f;
    }

    public void setColors(int... colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors;
        }
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    @Override
    public String getLabel() {
        return label;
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
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    @Override
    public float getBarSpace() {
        return barSpace;
    }

    @Override
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    @Override
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (BarEntry e : entries) {
            min = Math.min(min, e.getVal());
        }
        return entries.isEmpty() ? 0f : min;
    }

    @Override
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (BarEntry e : entries) {
            max = Math.max(max, e.getVal());
        }
        return entries.isEmpty() ? 0f : max;
    }
}
