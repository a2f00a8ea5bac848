/*
 * Mutable holder for one history entry, filled through setters and read back as labels. The
 * timestamp is kept as epoch milliseconds, and each format method renders it through a new
 * SimpleDateFormat in the default locale and time zone.
 */
package app.darts.match;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryEvent {
    private int number;
    private int count;
    private long timestamp;
    private String matchKey;
    private String matchName;
    private String result;
    private boolean flagged;
    private String rawName;

    public boolean isFlagged() {
        return flagged;
    }

    public String formatDay() {
        return new SimpleDateFormat("dd").format(
                new Date(timestamp));
    }

    /**
     * Adds the lower-cased raw name after the number only when one was set, so number 7 with raw
     * name "Final" gives "7 - final".
     */
    public String describe() {
        if (rawName != null) {
            return formatNumber() + " - " + getLowerRawName();
        }
        return formatNumber();
    }

    public String getMatchKey() {
        return matchKey;
    }

    /**
     * Throws NullPointerException if no raw name was set; describe checks for that before calling.
     */
    public String getLowerRawName() {
        return rawName.toLowerCase();
    }

    public String formatMonth() {
        return new SimpleDateFormat("MMM").format(
                new Date(timestamp));
    }

    public String getMatchName() {
        return matchName;
    }

    public String getResult() {
        return result;
    }

    public String formatDateTime() {
        // Two-digit day, short month name, then 24-hour hours and minutes.
        return new SimpleDateFormat("dd MMM HH:mm").format(
                new Date(timestamp));
    }

    /**
     * Returns a new Date on each call, so changing it does not alter the stored timestamp.
     */
    public Date getTimestamp() {
        return new Date(timestamp);
    }

    public String formatNumber() {
        return Integer.toString(number);
    }

    public String nameWithResult() {
        // "matchName (result)". A null field prints as "null".
        return getMatchName() + " (" + getResult() + ")";
    }

    public void setFlagged(boolean value) {
        flagged = value;
    }

    public void setMatchKey(String value) {
        matchKey = value;
    }

    public void setRawName(String value) {
        rawName = value;
    }

    public void setMatchName(String value) {
        matchName = value;
    }

    public void setResult(String value) {
        result = value;
    }

    public void setNumber(int value) {
        number = value;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }

    public void setCount(int value) {
        count = value;
    }
}
