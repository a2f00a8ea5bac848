/*
 * Immutable record of one visit. The three counts are stored as given, with no range checks, for
 * example 60 scored with three darts and none at a double.
 */
package match;

/**
 * One visit of a player: the points scored, the darts thrown and the darts thrown at a double.
 */
public class Visit {
    private final int score;
    private final int darts;
    private final int doubleAttempts;

    public Visit(int score, int darts, int doubleAttempts) {
        this.score = score;
        this.darts = darts;
        this.doubleAttempts = doubleAttempts;
    }

    public int getScore() {
        return score;
    }

    public int getDarts() {
        return darts;
    }

    public int getDoubleAttempts() {
        return doubleAttempts;
    }
}
