package app.cricket;

/**
 * One dart; value 0 means a miss. marks can be lowered later while multiplier keeps the original
 * hit.
 */
public class DartThrow {
    private int marks;
    private final int multiplier;
    private int value;

    /**
     * The first argument sets both marks and multiplier.
     */
    public DartThrow(int i, int i2) {
        this.marks = i;
        this.multiplier = i;
        this.value = i2;
    }

    /**
     * (3,20) gives "T20", (2,25) "D25", (1,5) "5"; value 0 always gives "0".
     */
    public String describe() {
        String str = this.multiplier == 3 ? "T" : this.multiplier == 2 ? "D" : "";
        StringBuilder append = new StringBuilder().append(str);
        String sb = append.append(this.value).toString();
        return this.value == 0 ? "0" : sb;
    }

    public int getMultiplier() {
        return this.multiplier;
    }

    public int getValue() {
        return this.value;
    }

    public int getMarks() {
        return this.marks;
    }

    public void setMarks(int i) {
        this.marks = i;
    }

    public void setValue(int i) {
        this.value = i;
    }
}
