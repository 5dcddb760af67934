// Stand-in for MPAndroidChart 2.2's IBarDataSet (com.github.PhilJay:MPAndroidChart, not served):
// what the stand-in BarChart reads from a bar data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IBarDataSet {

    String getLabel();

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    /** Colour of the bar at this entry index (the colours repeat when there are fewer). */
    int getColor(int index);

    /** Share of each bar's slot left empty, 0..1. */
    float getBarSpace();

    ValueFormatter getValueFormatter();

    float getYMin();

    float getYMax();
}
