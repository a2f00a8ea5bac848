// Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting): keeps its entries, label
// and the styling it is given. Only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    public enum Mode {
        LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER
    }

    private final List<Entry> values;
    private final String label;
    private int color;
    private float lineWidth;
    private int circleColor;
    private float circleRadius;
    private int fillColor;
    private Mode mode = Mode.LINEAR;
    private boolean drawValues = true;
    private float valueTextSize;
    private int valueTextColor;

    public LineDataSet(List<Entry> yVals, String label) {
        // A null list stays null here, so getEntryCount throws; the library puts an empty list in
        // its place.
        this.values = yVals;
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return values.get(index);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setValueTextSize(float size) {
        // Stored as given; the library converts dp to pixels.
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }
}
