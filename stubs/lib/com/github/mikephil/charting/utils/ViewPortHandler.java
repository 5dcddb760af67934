// Stand-in for MPAndroidChart 2.2's ViewPortHandler (com.github.PhilJay:MPAndroidChart, not served):
// the chart's content area, handed to value formatters.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
