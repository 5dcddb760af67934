// Stand-in for MPAndroidChart 2.2's BarData (com.github.PhilJay:MPAndroidChart, not served):
// the x labels and bar data sets of a BarChart, their value range and the value text size.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    private final List<String> xVals;
    private final List<IBarDataSet> dataSets;
    private float valueTextSizeDp = 9f;
    private float yMin;
    private float yMax;

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSets = dataSets == null ? new ArrayList<IBarDataSet>() : dataSets;
        notifyDataChanged();
    }

    public void setValueTextSize(float sizeDp) {
        valueTextSizeDp = sizeDp;
    }

    /** Recomputes the value range after the entries changed. */
    public void notifyDataChanged() {
        yMin = 0f;
        yMax = 0f;
        boolean first = true;
        for (IBarDataSet set : dataSets) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            yMin = first ? set.getYMin() : Math.min(yMin, set.getYMin());
            yMax = first ? set.getYMax() : Math.max(yMax, set.getYMax());
            first = false;
        }
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    public float getValueTextSize() {
        return valueTextSizeDp;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
