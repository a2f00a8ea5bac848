/*
 * Mutable record of one player's results: counts, highs, two averages, darts-to-win values and an
 * epoch-millisecond timestamp. Setters fill it and getters and formatters read it back. The key
 * formatters turn the timestamp into strings for grouping by day, month or week, and the others
 * give display labels, all through a new SimpleDateFormat in the default time zone.
 */
package app.darts.match;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PlayerStats {

    private int legsWon;
    private int count140;
    private String key;
    private boolean savedByUser;
    private float average;
    private int count180;
    private int doubleAttempts;
    private int tonCount;
    private ArrayList dartsToWin;
    private int totalLegs;
    private float scoringAverage;
    private int dartsThrown;
    private int highestScore;
    private int startScore;
    private int highestCheckout;
    private long timestamp;

    public void setLegsWon(int value) {
        legsWon = value;
    }

    public void setCount140(int value) {
        count140 = value;
    }

    public void setDartsThrown(int value) {
        dartsThrown = value;
    }

    public void setHighestScore(int value) {
        highestScore = value;
    }

    public void setSavedByUser(boolean value) {
        savedByUser = value;
    }

    public void setKey(String value) {
        key = value;
    }

    /**
     * Unboxes the Float, so passing null throws NullPointerException.
     */
    public void setAverage(Float value) {
        average = value;
    }

    public void setCount180(int value) {
        count180 = value;
    }

    public void setDoubleAttempts(int value) {
        doubleAttempts = value;
    }

    public void setTonCount(int value) {
        tonCount = value;
    }

    public void setTotalLegs(int value) {
        totalLegs = value;
    }

    /**
     * Unboxes like setAverage, so null throws NullPointerException.
     */
    public void setScoringAverage(Float value) {
        scoringAverage = value;
    }

    public void setStartScore(int value) {
        startScore = value;
    }

    public void setHighestCheckout(int value) {
        highestCheckout = value;
    }

    public boolean isSavedByUser() {
        return savedByUser;
    }

    public ArrayList getDartsToWin() {
        return dartsToWin;
    }

    public String formatDayKey() {
        // Eight digits, year then month then day, so timestamps on the same local day give equal
        // keys.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(timestamp));
    }

    public int getLegsWon() {
        return legsWon;
    }

    public int getCount140() {
        return count140;
    }

    public int getDartsThrown() {
        return dartsThrown;
    }

    public int getHighestScore() {
        return highestScore;
    }

    /**
     * Start score, then total legs, then suffix. 501, 5 and "Legs" give "501 - 5 Legs".
     */
    public String describe(String suffix) {
        return startScore + " - " + getTotalLegs() + " " + suffix;
    }

    public String getKey() {
        return key;
    }

    public String formatAverage() {
        // Any negative average shows as a dash instead of a number.
        if (average < 0) {
            return "-";
        }
        // Exactly two decimals with the default locale's grouping and decimal separator, so 45.5
        // becomes "45.50" in an English locale.
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(average);
    }

    public float getAverage() {
        return average;
    }

    public String formatMonthKey() {
        // Six digits, year then month, so every timestamp in one local month shares a key.
        return new SimpleDateFormat("yyyyMM").format(new Date(timestamp));
    }

    public int getCount180() {
        return count180;
    }

    public int getDoubleAttempts() {
        return doubleAttempts;
    }

    public int getTonCount() {
        return tonCount;
    }

    public int getTotalLegs() {
        return totalLegs;
    }

    public float getScoringAverage() {
        return scoringAverage;
    }

    public String formatDayMonthTime() {
        return new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    public Date getTimestamp() {
        // Returns a new Date on each call, so changing it does not alter the stored timestamp.
        return new Date(timestamp);
    }

    public String formatDayOfMonth() {
        return new SimpleDateFormat("dd").format(new Date(timestamp));
    }

    public String formatMonthName() {
        return new SimpleDateFormat("MMM").format(new Date(timestamp));
    }

    public String labelWithAverage(String label) {
        // Label, colon, then formatAverage, so "Avg" with 60 gives "Avg: 60.00" and a negative
        // average gives "Avg: -".
        return label + ": " + formatAverage();
    }

    public int getHighestCheckout() {
        return highestCheckout;
    }

    /**
     * The week number is not zero-padded. Week 5 adds one digit and week 12 adds two. Week
     * numbering and its week year follow the default locale.
     */
    public String formatWeekKey() {
        return new SimpleDateFormat("YYYYw").format(new Date(timestamp));
    }

    /**
     * Stores the caller's list itself, and getDartsToWin hands back that same list.
     */
    public void setDartsToWin(ArrayList value) {
        dartsToWin = value;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }
}
