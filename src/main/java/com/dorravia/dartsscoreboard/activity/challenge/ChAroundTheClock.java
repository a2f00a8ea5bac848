/*
 * Builds an Around the Clock challenge screen at runtime: one column per player in llGame, plus a
 * status row and a small keypad in llInput. The player count is read from preferences. Each player
 * is given its own score, turn-score and undo views, and the game is given the status view, so the
 * AroundTheClockGame and player objects update the display. Keypad taps become integer scores for
 * the game until it reports finished, and then a dialog offers a new game or exit.
 */
package com.dorravia.dartsscoreboard.activity.challenge;

import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import game.AroundTheClockGame;
import game.AroundTheClockPlayer;

public class ChAroundTheClock extends AppCompatActivity {
    /**
     * Created in setupPlayers; the keypad handlers and the status row both depend on it existing.
     */
    private AroundTheClockGame game;
    /**
     * Defaults to 0 when the preference is absent, in which case no player columns are built.
     */
    private int playerCount;

    /**
     * An empty label makes a blank spacer cell with no listener or text. Every cell shares the row
     * width equally through the same weight of 3, and the right margin of 4 separates neighbours.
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
            // The lambda captures this cell's label, so each cell submits its own value.
            childView.setOnClickListener(v -> onInputClicked(score, v));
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

    private void addInputRow(LinearLayout parentView, int rowNo, List<String> scores) {
        LinearLayout childView = new LinearLayout(this);
        childView.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // Only row 1 gets a top margin of 2; every row gets a bottom margin of 2.
        layoutParams.setMargins(0, rowNo == 1 ? 2 : 0, 0, 2);
        for (String score: scores)
            addInputCell(childView, score);
        parentView.addView(childView, layoutParams);
    }

    private void addStatusRow(LinearLayout parentView, int rowNo) {
        LinearLayout childView = new LinearLayout(this);
        childView.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(0, rowNo == 1 ? 2 : 0, 0, 2);

        TextView textView = new TextView(this);
        textView.setText("TEST");
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextSize(30);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.whiteTextColor));
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        childView.addView(textView);
        // The game keeps this view as its status view.
        game.setStatusView(textView);

        parentView.addView(childView, layoutParams);
    }

    private void addPlayerColumn(LinearLayout parentView, AroundTheClockPlayer player) {
        LinearLayout childView = new LinearLayout(this);
        childView.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 2 makes the player columns split llGame's width evenly.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2);

        TextView textView = createScoreView();
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(player.getName());
        childView.addView(textView);

        TextView scoreView = createScoreView();
        scoreView.setText("");
        childView.addView(scoreView);
        // The player holds this view so the game can refresh the score without the activity
        // tracking it.
        player.setScoreView(scoreView);

        TextView turnScoreView = createScoreView();
        turnScoreView.setText("");
        childView.addView(turnScoreView);
        player.setTurnScoreView(turnScoreView);

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.ic_undo);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        imageView.setOnClickListener(v -> onUndoClick(v));
        childView.addView(imageView);
        // The undo icon is registered with the player as well as given a click listener.
        player.setUndoView(imageView);

        parentView.addView(childView, layoutParams);
    }

    private void setupPlayers() {
        TextView gameTitleView = findViewById(R.id.tvGameTitle);
        gameTitleView.setText("Around the Clock");

        LinearLayout gameView = findViewById(R.id.llGame);
        game = new AroundTheClockGame();

        for (int i = 1; i <= playerCount; i++) {
            // The second argument is true only for a single-player game.
            AroundTheClockPlayer player = new AroundTheClockPlayer("Speler " + i, playerCount == 1);
            game.addPlayer(player);
            addPlayerColumn(gameView, player);
        }
    }

    private void setupInput() {
        LinearLayout inputView = findViewById(R.id.llInput);

        addStatusRow(inputView, 1);
        addInputRow(inputView, 2, Arrays.asList("1", "2"));
        // The keypad holds four keys, 1, 2, 3 and MISS, in two rows.
        addInputRow(inputView, 3, Arrays.asList("3", "MISS"));
    }

    /**
     * The generated id becomes the initial text, so every caller must set its own text afterwards.
     */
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

    private void onInputClicked(String score, View v) {
        // MISS becomes "0" so that parseInt in submitScore only ever sees digit labels.
        if (score.equals("MISS"))
            score = "0";
        submitScore(score);
    }

    // Undo has no effect in this challenge
    private static void onUndoClick(View v) {

    }

    private void onNewGameClicked(DialogInterface dialog, int which)
    {
        // The dialog closes on its own after the button press; only the game state needs
        // resetting.
        game.reset();
    }

    private void onExitClicked(DialogInterface dialog, int which) {
        finish();
    }

    private void submitScore(String score) {
        // Taps after the end are ignored, so no further score can reach a finished game.
        if (game.isFinished())
            return;
        game.addScore(Integer.parseInt(score));
        // Checked again after the score, so the end dialog appears once, on the score that
        // finishes the game.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must provide tvGameTitle, llGame and llInput for the setup methods.
        setContentView(R.layout.activity_ch_high_score);

        loadPlayerCount();

        // Players must exist before setupInput, because addStatusRow hands its view to the game
        // created in setupPlayers; both need the count loaded first.
        setupPlayers();
        setupInput();
    }
}
