/*
 * Holds a player's finished statistics and turns them into display strings. The marks per round
 * get exactly two decimals, and the counts of five- to nine-mark turns come out as plain integers.
 */
package app.cricket;

import java.text.DecimalFormat;

/**
 * Statistics of one player as the statistics popup shows them: marks per round, and how many
 * turns scored exactly 5 to 9 marks. A negative mpr means no dart was thrown and reads "-".
 */
public class PlayerStats {
    private final float mpr;
    private final int fives;
    private final int sixes;
    private final int sevens;
    private final int eights;
    private final int nines;

    public PlayerStats(float mpr, int fives, int sixes, int sevens, int eights, int nines) {
        this.mpr = mpr;
        this.fives = fives;
        this.sixes = sixes;
        this.sevens = sevens;
        this.eights = eights;
        this.nines = nines;
    }

    public String getMpr() {
        if (this.mpr < 0) {
            return "-";
        }
        // A DecimalFormat built without a pattern follows the default locale, so grouping and the
        // decimal separator vary with it. For example, 2.5 shows as "2.50" in an English locale.
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(this.mpr);
    }

    public String getFiveMpr() {
        return Integer.toString(this.fives);
    }

    public String getSixMpr() {
        return Integer.toString(this.sixes);
    }

    public String getSevenMpr() {
        return Integer.toString(this.sevens);
    }

    public String getEightMpr() {
        return Integer.toString(this.eights);
    }

    public String getNineMpr() {
        return Integer.toString(this.nines);
    }
}
