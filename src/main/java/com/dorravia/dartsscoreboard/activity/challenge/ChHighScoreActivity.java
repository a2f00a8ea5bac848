/*
 * Builds a five-round High Score challenge screen at runtime. Across llGame it places a header
 * column of turn numbers, then one column per player with a view per turn, a total and a
 * turn-score box with an undo icon; a four-row keypad goes in llInput. Digit keys feed addDigit,
 * clear discards the entry and OK finishes the turn, while undo reverts through the game and then
 * redraws. After setup the game and player objects own the views and update them, and the activity
 * only routes input and shows the end dialog.
 */
package com.dorravia.dartsscoreboard.activity.challenge;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.dorravia.dartsscoreboard.R;

import java.util.Arrays;
import java.util.List;

import game.HighScoreGame;
import game.HighScorePlayer;

public class ChHighScoreActivity extends AppCompatActivity {
    private HighScoreGame game;
    private int playerCount;

    /**
     * An empty label makes a blank spacer. Otherwise the cell routes its captured label to
     * onKeyPressed, and every cell shares the row width equally.
     */
    private void addInputCell(LinearLayout parentView, String score) {
        int id = ViewCompat.generateViewId();
        LinearLayout childView = new LinearLayout(this);
        childView.setId(id);
        childView.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 3);
        layoutParams.setMargins(0, 0, 4, 0);
        if (score.equals(""))
            parentView.addView(childView, layoutParams);
        else {
            childView.setOnClickListener(v -> onKeyPressed(score, v));
            TextView textView = new TextView(this);
            textView.setText(score);
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextSize(30);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColor(R.color.whiteTextColor));
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            childView.addView(textView);
            parentView.addView(childView, layoutParams);
        }
    }

    /**
     * The header column has the same number of weight-1 cells as a player column, 1 + totalTurns +
     * 2, so the rows line up. With 5 turns that is 8 cells: blank, 1 to 5, "T" beside the totals,
     * and a blank beside the turn-score row.
     */
    private void addHeaderRow(LinearLayout parentView, int totalTurns) {
        LinearLayout childView = new LinearLayout(this);
        childView.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 against each player's weight 2 makes the header half as wide as a player
        // column.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        TextView textView = createScoreView();
        textView.setText("");
        childView.addView(textView);

        for (int i = 1; i <= totalTurns; i++){
            textView = createScoreView();
            textView.setText(Integer.toString(i));
            childView.addView(textView);
        }

        textView = createScoreView();
        textView.setText("T");
        childView.addView(textView);

        textView = createScoreView();
        textView.setText("");
        childView.addView(textView);

        parentView.addView(childView, layoutParams);
    }

    private void addInputRow(LinearLayout parentView, int rowNo, List<String> scores) {
        LinearLayout childView = new LinearLayout(this);
        childView.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(0, rowNo == 1 ? 2 : 0, 0, 2);
        for (String score: scores)
            addInputCell(childView, score);
        parentView.addView(childView, layoutParams);
    }

    private void addPlayerColumn(LinearLayout parentView, HighScorePlayer player, int totalTurns) {
        LinearLayout childView = new LinearLayout(this);
        childView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2);

        TextView textView = createScoreView();
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(player.getName());
        childView.addView(textView);

        for (int i = 1; i <= totalTurns; i++) {
            TextView scoreView = createScoreView();
            scoreView.setText("");
            childView.addView(scoreView);
            // Turn views are registered by 1-based turn number, matching the header labels.
            player.setTurnView(i, scoreView);
        }

        TextView totalView = createScoreView();
        totalView.setText("");
        childView.addView(totalView);
        player.setTotalView(totalView);

        LinearLayout undoLayout = new LinearLayout(this);
        undoLayout.setOrientation(LinearLayout.HORIZONTAL);
        undoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        TextView turnScoreView = createScoreView();
        // Inverted colours set the in-progress entry apart from the completed turn scores.
        turnScoreView.setBackgroundColor(Color.WHITE);
        turnScoreView.setTextColor(Color.BLACK);
        turnScoreView.setText("");
        undoLayout.addView(turnScoreView);
        player.setTurnScoreView(turnScoreView);

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.ic_undo);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        imageView.setOnClickListener(v -> onUndoClick(v));
        undoLayout.addView(imageView);
        player.setUndoView(imageView);

        childView.addView(undoLayout);

        parentView.addView(childView, layoutParams);
    }

    private void clearCurrentTurn() {
        game.clearInput();
    }

    private void setupGame() {
        LinearLayout gameView = findViewById(R.id.llGame);

        // The same round count goes to the game, the header and every player column, so the view
        // counts and turn slots agree.
        int rounds = 5;

        game = new HighScoreGame(rounds);

        addHeaderRow(gameView, rounds);

        for (int i = 1; i <= playerCount; i++) {
            HighScorePlayer player = new HighScorePlayer("Speler " + i, playerCount == 1);
            game.addPlayer(player);
            addPlayerColumn(gameView, player, rounds);
        }

        // Called after all players are added so the first display reflects the whole game.
        game.updateViews();
    }

    private void setupInput() {
        LinearLayout inputView = findViewById(R.id.llInput);

        // Only row 1 gets a top margin; the other rows pass 2, which the margin check treats the
        // same as any number other than 1.
        addInputRow(inputView, 1, Arrays.asList("1", "2", "3"));
        addInputRow(inputView, 2, Arrays.asList("4", "5", "6"));
        addInputRow(inputView, 2, Arrays.asList("7", "8", "9"));
        addInputRow(inputView, 2, Arrays.asList(getString(R.string.clear), "0", getString(R.string.ok)));
    }

    private TextView createScoreView() {
        int id = ViewCompat.generateViewId();
        TextView textView = new TextView(this);
        textView.setId(id);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.whiteTextColor));
        textView.setText(Integer.toString(id));
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return textView;
    }

    private void loadPlayerCount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        playerCount = preferences.getInt("pref_challengeplayers", 0);
    }

    /**
     * Clear and OK are matched first, against the same resource strings used for the key labels,
     * so only digit labels reach parseInt in submitNumber.
     */
    private void onKeyPressed(String score, View v) {
        if (score.equals(getString(R.string.clear)))
            clearCurrentTurn();
        else if (score.equals(getString(R.string.ok)))
            submitTurn();
        else
            submitNumber(score);
    }

    /**
     * Every player's undo icon triggers the same game-wide undo; which view was tapped is ignored.
     */
    private void onUndoClick(View v)
    {
        undoTurn();
    }

    private void onNewGameClicked(DialogInterface dialog, int which)
    {
        game.reset();
    }

    private void onExitClicked(DialogInterface dialog, int which)
    {
        finish();
    }

    private void submitNumber(String score) {
        game.addDigit(Integer.parseInt(score));
    }

    private void submitTurn() {
        // Once the game is finished, OK does nothing, so a turn cannot be added after the end.
        if (game.isFinished())
            return;
        game.finishTurn();
        // Checked after finishTurn so the dialog appears on the turn that ends the game.
        if (game.isFinished()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.match_ended));
            builder
                    .setMessage(game.getResult())
                    .setPositiveButton(R.string.new_game, (dialog, which) -> onNewGameClicked(dialog, which))
                    .setNegativeButton(R.string.no, (dialog, which) -> onExitClicked(dialog, which));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void undoTurn() {
        // updateViews runs after undo so the reverted state is redrawn in the player views.
        game.undo();
        game.updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ch_high_score);

        loadPlayerCount();

        // setupGame must come first so the game exists before any key can reach it.
        setupGame();
        setupInput();
    }
}
