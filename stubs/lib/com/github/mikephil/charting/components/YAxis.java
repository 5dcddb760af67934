// Stand-in for MPAndroidChart 2.2's YAxis (com.github.PhilJay:MPAndroidChart, not served): a value axis
// whose range follows the data unless a minimum or maximum is set.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private Float customMin;
    private Float customMax;

    public void setAxisMinValue(float min) {
        customMin = min;
    }

    public void setAxisMaxValue(float max) {
        customMax = max;
    }

    /** The set minimum, or the data's minimum (at most 0). */
    public float getAxisMinimum(float dataMin) {
        return customMin != null ? customMin : Math.min(0f, dataMin);
    }

    /** The set maximum, or the data's maximum plus a tenth (at least min + 1). */
    public float getAxisMaximum(float dataMax, float min) {
        float max = customMax != null ? customMax : dataMax + Math.abs(dataMax) * 0.1f;
        return max > min ? max : min + 1f;
    }
}
