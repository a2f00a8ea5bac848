/*
 * Formats chart values through one reused DecimalFormat. Its separators follow the default locale,
 * and its default half-even rounding decides the single decimal.
 */
package app.scoreboard;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Point labels with one decimal and thousands grouping, e.g. 45.5 gives "45.5" and 1234.56 gives
 * "1,234.6".
 */
public class ThousandsAxisFormatter extends ValueFormatter {
    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
