/*
 * Tracks one player's progress as the next number to hit, advanced by each dart's multiplier,
 * along with total darts and the darts of the current or last turn. The game calls addDart, then
 * reads isDone and getTurnDartCount to decide the turn. updateViews writes to the three views,
 * which must all be set first.
 */
package game;

import android.view.View;
import android.widget.TextView;

import app.darts.match.BasePlayer;

import java.util.ArrayList;

/**
 * One column of Around the Clock: the number aimed at (1 to 20), the darts thrown and the darts
 * of the last turn.
 */
public class AroundTheClockPlayer extends BasePlayer {
    private final ArrayList<Integer> turnDarts = new ArrayList<>();
    private int target = 1;
    private int darts;
    private TextView scoreView;
    private TextView turnScoreView;
    private View undoView;

    public AroundTheClockPlayer(String name, boolean solo) {
        super(name, solo);
    }

    public void setScoreView(TextView view) {
        scoreView = view;
    }

    public void setTurnScoreView(TextView view) {
        turnScoreView = view;
    }

    public void setUndoView(View view) {
        undoView = view;
    }

    /**
     * The numbers done, 20 once round the clock.
     */
    @Override
    public int getScore() {
        // The target can pass 21; a triple while on 19 gives 22, so the count is capped at 20.
        return Math.min(target - 1, 20);
    }

    @Override
    public void reset() {
        turnDarts.clear();
        target = 1;
        darts = 0;
    }

    public int getTarget() {
        return target;
    }

    public int getDarts() {
        return darts;
    }

    public int getTurnDartCount() {
        return turnDarts.size();
    }

    /**
     * A single (1) on the number aimed at moves on one number, a double (2) two, a triple (3)
     * three; a miss (0) stays. The first dart of a turn clears the darts of the last one.
     */
    public void addDart(int value) {
        // The last turn's darts stay shown until the first dart of the next turn replaces them.
        if (turnDarts.size() == 3)
            turnDarts.clear();
        turnDarts.add(value);
        darts++;
        // Not capped: a dart past 20 simply makes isDone true.
        target += value;
    }

    public boolean isDone() {
        return target > 20;
    }

    public void updateViews() {
        scoreView.setText(Integer.toString(getScore()));
        StringBuilder turn = new StringBuilder();
        for (int value : turnDarts)
            turn.append(turn.length() > 0 ? " " : "").append(value);
        turnScoreView.setText(turn);
        // Undo has no effect in this challenge
        undoView.setVisibility(View.INVISIBLE);
    }
}
