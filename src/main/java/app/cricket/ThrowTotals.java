/*
 * Pairs a turn's mark total with its dart count; both are -1 when the turn has no first dart.
 */
package app.cricket;

public class ThrowTotals {
    private final int darts;
    private final int points;

    public ThrowTotals(int points, int darts) {
        this.points = points;
        this.darts = darts;
    }

    public int getDarts() {
        return this.darts;
    }

    public int getPoints() {
        return this.points;
    }
}
