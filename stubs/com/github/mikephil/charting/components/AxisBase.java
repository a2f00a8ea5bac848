// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting): keeps the settings it is
// given. Only the members the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    protected ValueFormatter valueFormatter;
    protected float granularity = 1f;
    protected float spaceMin = 0f;
    protected float spaceMax = 0f;

    public void setValueFormatter(ValueFormatter f) {
        valueFormatter = f;
    }

    public void setGranularity(float granularity) {
        // Unlike MPAndroidChart, this does not also switch granularity on.
        this.granularity = granularity;
    }

    public void setSpaceMin(float spaceMin) {
        this.spaceMin = spaceMin;
    }

    public float getSpaceMin() {
        return spaceMin;
    }

    public void setSpaceMax(float spaceMax) {
        this.spaceMax = spaceMax;
    }

    public float getSpaceMax() {
        return spaceMax;
    }
}
