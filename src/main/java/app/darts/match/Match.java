/*
 * Keeps competitors in a sorted map keyed by seat number from 1, tracks whose turn it is by key,
 * and can reset everyone or name the top scorers.
 */
package app.darts.match;

import java.util.Collection;
import java.util.TreeMap;

public abstract class Match {
    public final TreeMap players = new TreeMap();
    public int currentTurn = 1;

    public void addPlayer(Competitor competitor) {
        int key;
        if (players.size() == 0) {
            key = 1;
        } else {
            // One past the highest key, so seats 1 and 2 give 3.
            key = ((Integer) players.lastKey()) + 1;
        }
        players.put(key, competitor);
    }

    public String describeWinner() {
        StringBuilder builder = new StringBuilder();
        boolean multiple = false;
        int highestScore = -1;
        // Walks in key order; a higher score restarts the name list and an equal one appends, so
        // scores 40, 60, 60 give "B and C have won the game".
        for (Competitor other : (Collection<Competitor>) players.values()) {
            if (other.getScore() > highestScore) {
                highestScore = other.getScore();
                builder = new StringBuilder(other.getName());
                multiple = false;
            } else if (other.getScore() == highestScore) {
                builder.append(" and ").append(other.getName());
                multiple = true;
            }
        }
        return multiple
                ? builder + " have won the game"
                : builder + " has won the game";
    }

    public void resetAll() {
        for (Competitor opponent : (Collection<Competitor>) players.values()) {
            opponent.reset();
        }
    }

    /**
     * Wraps to 1 after the last seat, so three players go 1, 2, 3, 1.
     */
    public void advanceTurn() {
        if (currentTurn < players.size()) {
            currentTurn++;
        } else {
            currentTurn = 1;
        }
    }
}
