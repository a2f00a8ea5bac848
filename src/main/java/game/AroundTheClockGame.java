/*
 * Drives an around-the-clock match using Match's seats, numbered from 1, and its current turn.
 * addScore records a dart for the player at the board, and hands the turn on after a third dart
 * unless that player is done. It then refreshes every view. setStatusView must come before any
 * other call that updates views, since updateViews writes to the status view.
 */
package game;

import android.widget.TextView;

import app.darts.match.Match;

/**
 * Around the Clock: players take turns of three darts and hit 1 to 20 in order; the first round
 * the clock wins.
 */
public class AroundTheClockGame extends Match {
    private TextView statusView;

    private AroundTheClockPlayer getPlayer(int seat) {
        return (AroundTheClockPlayer) players.get(seat);
    }

    /**
     * Shows the player at the board and the number to hit, or the winner at the end (nothing
     * without players). Handed over
     * once every player is added, so it starts the views.
     */
    public void setStatusView(TextView view) {
        statusView = view;
        updateViews();
    }

    /**
     * Finished once a player is round the clock; without players there is nothing to play.
     */
    public boolean isFinished() {
        for (int seat = 1; seat <= players.size(); seat++) {
            if (getPlayer(seat).isDone())
                return true;
        }
        return players.size() == 0;
    }

    public void addScore(int value) {
        AroundTheClockPlayer player = getPlayer(currentTurn);
        player.addDart(value);
        // A player who finishes mid-turn keeps the turn, so isFinished holds at once and the
        // winner is shown.
        if (!player.isDone() && player.getTurnDartCount() == 3)
            advanceTurn();
        updateViews();
    }

    /**
     * Each player's numbers done and darts thrown on a line, then the winner.
     */
    public String getResult() {
        StringBuilder result = new StringBuilder();
        for (int seat = 1; seat <= players.size(); seat++) {
            AroundTheClockPlayer player = getPlayer(seat);
            result.append(player.getName()).append(": ").append(player.getScore())
                    .append(" (").append(player.getDarts()).append(" darts)\n");
        }
        return result + describeWinner();
    }

    public void reset() {
        resetAll();
        // Seats start at 1, so the first player is back at the board.
        currentTurn = 1;
        updateViews();
    }

    public void updateViews() {
        for (int seat = 1; seat <= players.size(); seat++)
            getPlayer(seat).updateViews();
        // Checked first so that getPlayer is never called when there are no seats.
        if (players.size() == 0)
            statusView.setText("");
        else if (isFinished())
            statusView.setText(describeWinner());
        else
            statusView.setText(getPlayer(currentTurn).getName() + ": " + getPlayer(currentTurn).getTarget());
    }
}
