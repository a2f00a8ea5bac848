/*
 * Shows the challenge setup screen: the player picks one of two challenge games from a
 * single-choice dialog, cycles the player count, and starts the chosen game's activity by class
 * name. The chosen index and the player count are kept in default shared preferences, and
 * selectedGame always indexes the games list. onCreate must read preferences before binding views,
 * and bind views before loading games, because loadGames shows the stored game's title.
 */
package com.dorravia.dartsscoreboard.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import game.GameItem;
import app.scoreboard.AuthBaseActivity;

import com.dorravia.dartsscoreboard.R;
import com.dorravia.dartsscoreboard.activity.challenge.ChAroundTheClock;
import com.dorravia.dartsscoreboard.activity.challenge.ChHighScoreActivity;

import java.util.ArrayList;

public class ChallengeActivity extends AuthBaseActivity {

    private int selectedGame;

    ImageButton chooseGameButton;
    private TextView gameNameView;
    ImageButton addPlayerButton;
    /**
     * Filled once in loadGames; its order defines the indexes stored under pref_gameid and offered
     * in the chooser.
     */
    final ArrayList<GameItem> games = new ArrayList<>();
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;

    private void initViews() {
        chooseGameButton = findViewById(R.id.ibChooseGame);
        chooseGameButton.setOnClickListener(this::onChooseGameClick);

        gameNameView = findViewById(R.id.tvGameName);

        addPlayerButton = findViewById(R.id.ibAddPlayer);
        addPlayerButton.setOnClickListener(this::onAddPlayerClick);

        TextView startGame = findViewById(R.id.tvStartGame);
        startGame.setOnClickListener(this::onStartGameClick);
    }

    /**
     * The title restored from preferences is shown without writing it back, which is why store is
     * false here.
     */
    private void loadGames() {
        games.add(new GameItem("High Score", R.drawable.ic_dartbot_black, ChHighScoreActivity.class.getName()));
        games.add(new GameItem("Around the Clock", R.drawable.ic_friends_black, ChAroundTheClock.class.getName()));

        selectGame(selectedGame, false);
    }

    private void initPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        selectedGame = prefs.getInt("pref_gameid", 0);
    }

    private void onChooseGameClick(View view) {
        showGameChooser();
    }
    private void onAddPlayerClick(View view) {
        onAddPlayer();
    }
    private void onStartGameClick(View view) {
        startSelectedGame();
    }
    /**
     * The single-choice dialog stays open after a tap, so it is dismissed here once the new index
     * is stored and shown.
     */
    private void onGameSelected(DialogInterface dialogInterface, int which) {
        AlertDialog alertDialog = (AlertDialog) dialogInterface;
        int sel = alertDialog.getListView().getCheckedItemPosition();
        selectGame(sel, true);
        dialogInterface.dismiss();
    }

    private void onAddPlayer() {
        // The game screens build a column per player: up to four, then the count starts again at one.
        int players = prefs.getInt("pref_challengeplayers", 0) % 4 + 1;
        prefsEditor.putInt("pref_challengeplayers", players);
        prefsEditor.commit();
        showMessage(getString(R.string.challenge_players, players));
    }

    private void showGameChooser() {
        ArrayList<String> titles = new ArrayList<>();
        for (GameItem item : games)
            titles.add(item.getTitle());
        // Titles follow the games list order, so a dialog position is directly a games index, and
        // the stored selection is pre-checked.
        final String[] strTitles = titles.toArray(new String[titles.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.game)
                .setSingleChoiceItems(strTitles, selectedGame, this::onGameSelected)
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void startSelectedGame() {
        // The target activity is resolved at run time from the class name the GameItem holds.
        GameItem gameItem = games.get(selectedGame);
        try {
            Class<?> gameClass = Class.forName(gameItem.getClassName());
            Intent gameIntent = new Intent(this, gameClass);
            startActivity(gameIntent);
        } catch (ClassNotFoundException e) {
            // Unknown game class: stay on this screen
        }
    }

    /**
     * position must lie within the games list or games.get throws; only choices made in the dialog
     * are persisted.
     */
    private void selectGame(int position, boolean store) {
        if (store) {
            selectedGame = position;
            prefsEditor.putInt("pref_gameid", selectedGame);
            prefsEditor.commit();
        }

        GameItem item = games.get(position);
        gameNameView.setText(item.getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);
        initPreferences();
        initViews();
        loadGames();
    }
}
