/*
 * Immutable record of one dart: segment value, multiplier and a doubled flag, with its points and
 * a short label.
 */
package app.darts.match;

public class DartThrow {
    private final boolean doubled;
    private final int score;
    private final int multiplier;

    public DartThrow(int score, int multiplier, boolean doubled) {
        this.score = score;
        this.multiplier = multiplier;
        this.doubled = doubled;
    }

    public boolean isDoubled() {
        return doubled;
    }

    public int getScore() {
        return score;
    }

    /**
     * Segment times multiplier, so score 20 with multiplier 3 gives 60, and multiplier 0 gives 0.
     */
    public int getTotal() {
        return score * multiplier;
    }

    public String describeThrow() {
        // Checked before the general double case so double 25 prints as BULL, not D25.
        if (multiplier == 2 && score == 25) {
            return "BULL";
        }
        if (multiplier == 2) {
            return "D" + score;
        }
        if (multiplier == 3) {
            return "T" + score;
        }
        return multiplier == 0 ? "Miss" : Integer.toString(score);
    }

    public int getMultiplier() {
        return multiplier;
    }
}
