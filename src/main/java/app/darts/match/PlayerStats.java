package app.darts.match;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Mutable record of one player's result in one match. Fields are set one at a time and read back
 * for display.
 */
public class PlayerStats {

    private int legsWon;
    private int setsWon;
    private String name;
    private boolean winner;
    private float average;
    private int doublesHit;
    private int doubleAttempts;
    private int tonCount;
    private ArrayList turns;
    private int rank;
    private float checkout;
    private int dartsThrown;
    private int visits;
    private int position;
    private int bestLeg;
    private long timestamp;

    public void setLegsWon(int value) {
        legsWon = value;
    }

    public void setSetsWon(int value) {
        setsWon = value;
    }

    public void setDartsThrown(int value) {
        dartsThrown = value;
    }

    public void setVisits(int value) {
        visits = value;
    }

    public void setWinner(boolean value) {
        winner = value;
    }

    public void setName(String value) {
        name = value;
    }

    /**
     * The Float is unboxed, so a null argument throws NullPointerException.
     */
    public void setAverage(Float value) {
        average = value;
    }

    public void setDoublesHit(int value) {
        doublesHit = value;
    }

    public void setDoubleAttempts(int value) {
        doubleAttempts = value;
    }

    public void setTonCount(int value) {
        tonCount = value;
    }

    public void setRank(int value) {
        rank = value;
    }

    /**
     * The Float is unboxed, so a null argument throws NullPointerException.
     */
    public void setCheckout(Float value) {
        checkout = value;
    }

    public void setPosition(int value) {
        position = value;
    }

    public void setBestLeg(int value) {
        bestLeg = value;
    }

    public boolean isWinner() {
        return winner;
    }

    public ArrayList getTurns() {
        return turns;
    }

    /**
     * Digits only, year first, so these keys sort in time order as plain strings. Uses the default
     * time zone.
     */
    public String formatDayKey() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(timestamp));
    }

    public int getLegsWon() {
        return legsWon;
    }

    public int getSetsWon() {
        return setsWon;
    }

    public int getDartsThrown() {
        return dartsThrown;
    }

    public int getVisits() {
        return visits;
    }

    /**
     * Position, then rank, then suffix. Position 2, rank 5 and "pts" give "2 - 5 pts".
     */
    public String describe(String suffix) {
        return position + " - " + getRank() + " " + suffix;
    }

    public String getName() {
        return name;
    }

    /**
     * A negative average means none and shows as "-". Otherwise it is always two decimals with
     * locale grouping, e.g. 45.5 gives "45.50".
     */
    public String formatAverage() {
        if (average < 0) {
            return "-";
        }
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(average);
    }

    public float getAverage() {
        return average;
    }

    public String formatMonthKey() {
        return new SimpleDateFormat("yyyyMM").format(new Date(timestamp));
    }

    public int getDoublesHit() {
        return doublesHit;
    }

    public int getDoubleAttempts() {
        return doubleAttempts;
    }

    public int getTonCount() {
        return tonCount;
    }

    public int getRank() {
        return rank;
    }

    public float getCheckout() {
        return checkout;
    }

    /**
     * Month abbreviation and separators follow the default locale.
     */
    public String formatDayMonthTime() {
        return new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * A new Date on each call, so changing it leaves the stored time alone.
     */
    public Date getTimestamp() {
        return new Date(timestamp);
    }

    public String formatDayOfMonth() {
        return new SimpleDateFormat("dd").format(new Date(timestamp));
    }

    public String formatMonthName() {
        return new SimpleDateFormat("MMM").format(new Date(timestamp));
    }

    public String labelWithAverage(String label) {
        return label + ": " + formatAverage();
    }

    public int getBestLeg() {
        return bestLeg;
    }

    /**
     * The week number is not zero-padded. Week 5 adds one digit and week 12 adds two. Week
     * numbering and its week year follow the default locale.
     */
    public String formatWeekKey() {
        return new SimpleDateFormat("YYYYw").format(new Date(timestamp));
    }

    /**
     * Stores the caller's list itself, and getTurns hands back that same list.
     */
    public void setTurns(ArrayList value) {
        turns = value;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }
}
