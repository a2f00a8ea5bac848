/*
 * Match length rules, each tagged with a fixed integer code.
 */
package app.darts.match;

public enum LimitType {

    UNLIMITED(1),
    FIRSTTO(2),
    BESTOF(3);

    private final int value;

    LimitType(int value) {
        this.value = value;
    }
}
