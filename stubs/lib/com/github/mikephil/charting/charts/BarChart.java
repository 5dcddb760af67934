// Stand-in for MPAndroidChart 2.2's BarChart (com.github.PhilJay:MPAndroidChart, not served): a View that
// draws the bars of its BarData on a Canvas, one slot per x value, each bar in its data set's colour,
// with the formatted value above (or inside) it, y-axis labels and grid lines on both sides, x labels
// underneath, the legend and the description; each part can be switched off as in the library.
// No zooming, dragging, highlighting or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;
import java.util.Locale;

public class BarChart extends View {

    private static final int Y_LABEL_COUNT = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private BarData data;
    private boolean drawValueAboveBar = true;
    private String description = "Description";

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(Math.max(1f, density / 2f));
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /** Resets zoom and drag; this stand-in neither zooms nor drags, so it only redraws. */
    public void fitScreen() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Call after the data changed: takes up the new data and axis settings and redraws. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float labelSize = 10f * density;
        float gap = 4f * density;
        textPaint.setTextSize(labelSize);
        textPaint.setColor(Color.BLACK);
        if (data == null || countEntries() == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(Color.rgb(247, 189, 51));
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        float leftMin = axisLeft.getAxisMinimum(data.getYMin());
        float leftMax = axisLeft.getAxisMaximum(data.getYMax(), leftMin);
        float rightMin = axisRight.getAxisMinimum(data.getYMin());
        float rightMax = axisRight.getAxisMaximum(data.getYMax(), rightMin);
        boolean leftLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        boolean rightLabels = axisRight.isEnabled() && axisRight.isDrawLabelsEnabled();
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        boolean showDescription = description != null && !description.isEmpty();

        RectF content = viewPortHandler.getContentRect();
        content.set(getPaddingLeft() + gap, getPaddingTop() + data.getValueTextSize() * density + 2 * gap,
                getWidth() - getPaddingRight() - gap, getHeight() - getPaddingBottom() - gap);
        if (leftLabels) content.left += widestLabel(leftMin, leftMax) + gap;
        if (rightLabels) content.right -= widestLabel(rightMin, rightMax) + gap;
        if (xLabels) content.bottom -= labelSize + gap;
        if (legend.isEnabled() || showDescription) content.bottom -= labelSize + gap;
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        // grid lines and axis labels
        textPaint.setColor(Color.DKGRAY);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float fraction = i / (float) (Y_LABEL_COUNT - 1);
            float y = content.bottom - fraction * content.height();
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()
                    || axisRight.isEnabled() && axisRight.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            if (leftLabels) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLabel(leftMin + fraction * (leftMax - leftMin)), content.left - gap,
                        y + labelSize / 3f, textPaint);
            }
            if (rightLabels) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisLabel(rightMin + fraction * (rightMax - rightMin)), content.right + gap,
                        y + labelSize / 3f, textPaint);
            }
        }
        int slots = Math.max(1, data.getXVals().size());
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                slots = Math.max(slots, set.getEntryForIndex(i).getXIndex() + 1);
            }
        }
        float slotWidth = content.width() / slots;
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (int s = 0; s <= slots; s++) {
                canvas.drawLine(content.left + s * slotWidth, content.top, content.left + s * slotWidth,
                        content.bottom, linePaint);
            }
        }
        if (xAxis.isEnabled()) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
        if (axisLeft.isEnabled()) canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        if (axisRight.isEnabled()) canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint);
        if (xLabels) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            List<String> xVals = data.getXVals();
            for (int s = 0; s < xVals.size(); s++) {
                canvas.drawText(xVals.get(s), content.left + (s + 0.5f) * slotWidth, content.bottom + gap + labelSize,
                        textPaint);
            }
        }

        // bars and their values
        List<IBarDataSet> sets = data.getDataSets();
        float valueSize = data.getValueTextSize() * density;
        float zeroY = toY(Math.max(leftMin, Math.min(leftMax, 0f)), leftMin, leftMax, content);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int k = 0; k < sets.size(); k++) {
            IBarDataSet set = sets.get(k);
            float groupWidth = slotWidth * (1f - set.getBarSpace());
            float barWidth = groupWidth / sets.size();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = content.left + entry.getXIndex() * slotWidth + (slotWidth - groupWidth) / 2f + k * barWidth;
                float top = toY(Math.max(leftMin, Math.min(leftMax, entry.getVal())), leftMin, leftMax, content);
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, zeroY), left + barWidth, Math.max(top, zeroY), barPaint);

                ValueFormatter formatter = set.getValueFormatter();
                String label = formatter != null
                        ? formatter.getFormattedValue(entry.getVal(), entry, k, viewPortHandler)
                        : axisLabel(entry.getVal());
                boolean up = entry.getVal() >= 0;
                float y = drawValueAboveBar == up ? top - gap : top + gap + valueSize;
                textPaint.setTextSize(valueSize);
                textPaint.setColor(Color.BLACK);
                canvas.drawText(label, left + barWidth / 2f, y, textPaint);
            }
        }

        // legend and description
        textPaint.setTextSize(labelSize);
        float bottomY = getHeight() - getPaddingBottom() - gap;
        if (legend.isEnabled()) {
            float x = getPaddingLeft() + gap;
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (IBarDataSet set : sets) {
                barPaint.setColor(set.getColor(0));
                canvas.drawRect(x, bottomY - labelSize * 0.8f, x + labelSize * 0.8f, bottomY, barPaint);
                x += labelSize + gap / 2f;
                String name = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(name, x, bottomY, textPaint);
                x += textPaint.measureText(name) + 2 * gap;
            }
        }
        if (showDescription) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - gap, bottomY, textPaint);
        }
    }

    private int countEntries() {
        int count = 0;
        for (IBarDataSet set : data.getDataSets()) {
            count += set.getEntryCount();
        }
        return count;
    }

    private static float toY(float value, float min, float max, RectF content) {
        return content.bottom - (value - min) / (max - min) * content.height();
    }

    private float widestLabel(float min, float max) {
        float widest = 0f;
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = min + i * (max - min) / (Y_LABEL_COUNT - 1);
            widest = Math.max(widest, textPaint.measureText(axisLabel(value)));
        }
        return widest;
    }

    private static String axisLabel(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
    }
}
