/*
 * Holds one dart as a multiplier and a board number. Marks start equal to the multiplier and are
 * lowered when a closing throw is capped; value 0 means a miss.
 */
package app.cricket;

public class DartThrow {
    private int marks;
    private final int multiplier;
    private int value;

    public DartThrow(int multiplier, int value) {
        this.marks = multiplier;
        this.multiplier = multiplier;
        this.value = value;
    }

    /**
     * Gives T20 for (3,20), D25 for (2,25), 5 for (1,5) and 0 for any miss.
     */
    public String describe() {
        String prefix = this.multiplier == 3 ? "T" : this.multiplier == 2 ? "D" : "";
        String text = prefix + this.value;
        return this.value == 0 ? "0" : text;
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

    public void setMarks(int marks) {
        this.marks = marks;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
