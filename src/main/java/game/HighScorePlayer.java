/*
 * Holds one player's turn scores in order, their sum as the total, and the text typed for the
 * coming turn. Digits build up the input one at a time, finishTurn moves it into the list, and
 * undoTurn drops the last entry. updateViews fills the turn cells, keyed by turn number from 1,
 * from that list.
 */
package game;

import android.view.View;
import android.widget.TextView;

import app.darts.match.BasePlayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One column of the High Score challenge: the scores of the turns played, the total and the
 * score being typed for the next turn.
 */
public class HighScorePlayer extends BasePlayer {
    private final ArrayList<Integer> turns = new ArrayList<>();
    private final HashMap<Integer, TextView> turnViews = new HashMap<>();
    private TextView totalView;
    private TextView turnScoreView;
    private View undoView;
    private String input = "";

    public HighScorePlayer(String name, boolean solo) {
        super(name, solo);
    }

    public void setTurnView(int turn, TextView view) {
        turnViews.put(turn, view);
    }

    public void setTotalView(TextView view) {
        totalView = view;
    }

    public void setTurnScoreView(TextView view) {
        turnScoreView = view;
    }

    public void setUndoView(View view) {
        undoView = view;
    }

    @Override
    public int getScore() {
        int total = 0;
        for (int score : turns)
            total += score;
        return total;
    }

    @Override
    public void reset() {
        turns.clear();
        // The views stay bound; only the scores and the typing are cleared.
        input = "";
    }

    public int getTurnCount() {
        return turns.size();
    }

    /**
     * Three darts score at most 180: a digit that would pass it is ignored.
     */
    public void addDigit(int digit) {
        // For example, input "18" plus 1 gives 181 and is dropped, while plus 0 gives 180 and is
        // kept. Leading zeros fold away, as "0" plus 5 gives "5".
        int score = Integer.parseInt(input + digit);
        if (score <= 180)
            input = Integer.toString(score);
    }

    public void clearInput() {
        input = "";
    }

    /**
     * Nothing typed counts as a turn of 0.
     */
    public void finishTurn() {
        turns.add(input.isEmpty() ? 0 : Integer.parseInt(input));
        input = "";
    }

    public void undoTurn() {
        // remove throws on an empty list; HighScoreGame checks the turn count before calling this.
        turns.remove(turns.size() - 1);
        input = "";
    }

    /**
     * Only the player at the board shows the typing cell, only the one who played last the undo.
     */
    public void updateViews(boolean current, boolean last) {
        for (int turn : turnViews.keySet())
            turnViews.get(turn).setText(turn <= turns.size() ? Integer.toString(turns.get(turn - 1)) : "");
        totalView.setText(Integer.toString(getScore()));
        turnScoreView.setText(input);
        turnScoreView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        undoView.setVisibility(last ? View.VISIBLE : View.INVISIBLE);
    }
}
