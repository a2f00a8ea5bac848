package app.cricket;

/**
 * Up to three darts of one turn, addressed as slots 1 to 3.
 */
public class Turn {
    private DartThrow firstThrow;
    private DartThrow secondThrow;
    private DartThrow thirdThrow;

    public DartThrow getThrow(int i) {
        // Slots outside 1 to 3 return null, and setThrow ignores them.
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    return null;
                }
                return this.thirdThrow;
            }
            return this.secondThrow;
        }
        return this.firstThrow;
    }

    /**
     * Points sum the multipliers of non-miss darts, and darts counts filled slots. T20, miss, D19
     * gives 5 points from 3 darts. No first dart gives (-1, -1).
     */
    public ThrowTotals getTotals() {
        DartThrow dartThrow = this.firstThrow;
        if (dartThrow == null) {
            return new ThrowTotals(-1, -1);
        }
        int i = 0;
        int i2 = 1;
        int multiplier = dartThrow.getValue() != 0 ? this.firstThrow.getMultiplier() : 0;
        if (this.secondThrow != null) {
            multiplier += this.secondThrow.getValue() != 0 ? this.secondThrow.getMultiplier() : 0;
            i2 = 2;
        }
        if (this.thirdThrow != null) {
            if (this.thirdThrow.getValue() != 0) {
                i = this.thirdThrow.getMultiplier();
            }
            multiplier += i;
            i2++;
        }
        return new ThrowTotals(multiplier, i2);
    }

    public void setThrow(int i, DartThrow dartThrow) {
        if (i != 1) {
            if (i != 2) {
                if (i == 3) {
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
