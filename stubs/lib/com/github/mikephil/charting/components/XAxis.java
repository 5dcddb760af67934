// Stand-in for MPAndroidChart 2.2's XAxis (com.github.PhilJay:MPAndroidChart, not served): the x-axis,
// labelled with the data's x values under the bars.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
