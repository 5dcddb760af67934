// Stand-in for MPAndroidChart 2.2's Legend (com.github.PhilJay:MPAndroidChart, not served): when enabled,
// the chart draws each data set's colour and label under the bars.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
