// Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting): turns a value into
// the text of an axis or point label.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
