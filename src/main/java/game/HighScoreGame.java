/*
 * Runs the high score challenge over Match's seats, numbered from 1. Digits go to the player at
 * the board, and finishTurn records the typed score and passes the turn. undo steps back one seat
 * and drops that player's last turn. The previous seat, wrapping from 1 to the last, marks who
 * played last and so who may undo.
 */
package game;

import app.darts.match.Match;

/**
 * High Score challenge: every player plays the same number of rounds of three darts, the highest
 * total wins. Players take their turns in seat order.
 */
public class HighScoreGame extends Match {
    private final int rounds;

    public HighScoreGame(int rounds) {
        this.rounds = rounds;
    }

    private HighScorePlayer getPlayer(int seat) {
        return (HighScorePlayer) players.get(seat);
    }

    private int getPreviousTurn() {
        // Wraps round: with three players, the seat before seat 1 is seat 3.
        return currentTurn > 1 ? currentTurn - 1 : players.size();
    }

    public void addDigit(int digit) {
        if (isFinished())
            return;
        getPlayer(currentTurn).addDigit(digit);
        updateViews();
    }

    public void clearInput() {
        if (isFinished())
            return;
        getPlayer(currentTurn).clearInput();
        updateViews();
    }

    public void finishTurn() {
        getPlayer(currentTurn).finishTurn();
        advanceTurn();
        updateViews();
    }

    /**
     * Finished once every player has played all rounds.
     */
    public boolean isFinished() {
        for (int seat = 1; seat <= players.size(); seat++) {
            if (getPlayer(seat).getTurnCount() < rounds)
                return false;
        }
        // Also true with no players, since the loop finds nothing left to play.
        return true;
    }

    /**
     * Each player's total on a line, then the winner.
     */
    public String getResult() {
        StringBuilder result = new StringBuilder();
        for (int seat = 1; seat <= players.size(); seat++) {
            HighScorePlayer player = getPlayer(seat);
            result.append(player.getName()).append(": ").append(player.getScore()).append("\n");
        }
        return result + describeWinner();
    }

    /**
     * Takes back the last turn played; the player who played it is at the board again.
     */
    public void undo() {
        HighScorePlayer player = getPlayer(getPreviousTurn());
        // Nothing can be taken back before the first turn. At the start the previous seat is the
        // last one, which has no turns yet.
        if (player.getTurnCount() == 0)
            return;
        // Drops whatever the player now at the board has typed before handing the turn back.
        getPlayer(currentTurn).clearInput();
        currentTurn = getPreviousTurn();
        player.undoTurn();
    }

    public void reset() {
        resetAll();
        currentTurn = 1;
        updateViews();
    }

    public void updateViews() {
        boolean finished = isFinished();
        for (int seat = 1; seat <= players.size(); seat++) {
            HighScorePlayer player = getPlayer(seat);
            player.updateViews(seat == currentTurn && !finished,
                    seat == getPreviousTurn() && player.getTurnCount() > 0);
        }
    }
}
