/*
 * Contract a match needs from each entrant: name, score and reset.
 */
package app.darts.match;

public interface Competitor {
    String getName();
    int getScore();
    void reset();
}
