/*
 * Holds the three dart slots of one turn, addressed 1 to 3, and sums their marks for statistics.
 */
package app.cricket;

public class Turn {
    private DartThrow firstThrow;
    private DartThrow secondThrow;
    private DartThrow thirdThrow;

    /**
     * Slots outside 1 to 3 give null, and setThrow ignores them the same way.
     */
    public DartThrow getThrow(int slot) {
        if (slot != 1) {
            if (slot != 2) {
                if (slot != 3) {
                    return null;
                }
                return this.thirdThrow;
            }
            return this.secondThrow;
        }
        return this.firstThrow;
    }

    /**
     * Uses the multiplier, so capped marks still count in full, and a miss adds nothing but still
     * counts as a dart. Example: T20, miss, D19 gives 3+0+2 = 5 over 3 darts.
     */
    public ThrowTotals getTotals() {
        if (this.firstThrow == null) {
            return new ThrowTotals(-1, -1);
        }
        int thirdPoints = 0;
        int darts = 1;
        int points = this.firstThrow.getValue() != 0 ? this.firstThrow.getMultiplier() : 0;
        if (this.secondThrow != null) {
            points += this.secondThrow.getValue() != 0 ? this.secondThrow.getMultiplier() : 0;
            darts = 2;
        }
        if (this.thirdThrow != null) {
            if (this.thirdThrow.getValue() != 0) {
                thirdPoints = this.thirdThrow.getMultiplier();
            }
            points += thirdPoints;
            darts++;
        }
        return new ThrowTotals(points, darts);
    }

    public void setThrow(int slot, DartThrow dartThrow) {
        if (slot != 1) {
            if (slot != 2) {
                if (slot == 3) {
                    this.thirdThrow = dartThrow;
                    return;
                }
                return;
            }
            this.secondThrow = dartThrow;
            return;
        }
        this.firstThrow = dartThrow;
    }
}
