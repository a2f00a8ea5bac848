/*
 * Turns an x-axis step into a date label by adding the rounded step to a copy of the chart's start
 * calendar. Weeks and days show day and month; every other period adds months and shows the month
 * name alone.
 */
package app.scoreboard;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * X-axis labels of the statistics charts: the value is the step from the chart's start, in months
 * (period 1 and 4), weeks (period 2) or days (period 3), and shows as the date of that step.
 */
public class DateAxisFormatter extends ValueFormatter {
    private final Calendar chartStart;
    private final int statsPeriod;

    public DateAxisFormatter(Calendar chartStart, int statsPeriod) {
        this.chartStart = chartStart;
        this.statsPeriod = statsPeriod;
    }

    @Override
    public String getFormattedValue(float value) {
        // The start is shared by all charts, so a copy is moved.
        Calendar cal = (Calendar) chartStart.clone();
        // Rounding absorbs float error in axis values, so 2.9999 gives step 3, not 2.
        int step = Math.round(value);
        if (statsPeriod == 2) {
            cal.add(Calendar.WEEK_OF_YEAR, step);
            return new SimpleDateFormat("dd MMM", Locale.getDefault()).format(cal.getTime());
        } else if (statsPeriod == 3) {
            cal.add(Calendar.DATE, step);
            return new SimpleDateFormat("dd MMM", Locale.getDefault()).format(cal.getTime());
        }
        // Every period other than 2 and 3 lands here, not only 1 and 4.
        cal.add(Calendar.MONTH, step);
        return new SimpleDateFormat("MMM", Locale.getDefault()).format(cal.getTime());
    }
}
