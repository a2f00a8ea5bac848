// Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting): keeps the data sets, value
// formatter and text size it is given. Only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets;
    private ValueFormatter valueFormatter;
    private float valueTextSize;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public void setValueFormatter(ValueFormatter f) {
        // Only stored here; the library hands it to every data set, as it does with
        // setValueTextSize.
        valueFormatter = f;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }
}
