/*
 * Rounds each chart value half up to the nearest whole number, so 2.5 shows as "3".
 */
package scoreboard;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Point labels as whole numbers, e.g. 3.0 gives "3".
 */
public class WholeNumberFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        return Integer.toString(Math.round(value));
    }
}
