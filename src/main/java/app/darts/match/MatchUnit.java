/*
 * Units a match length counts, each tagged with an integer code.
 */
package app.darts.match;

public enum MatchUnit {

    LEGS(1),
    SETS(2);

    private final int value;

    MatchUnit(int value) {
        this.value = value;
    }
}
