/*
 * Runs the Cricket darts scoreboard screen. onCreate reads preferences, binds the score views and
 * the numpad buttons, builds up to four PlayerScore objects, hands them to a CricketGame and
 * restarts it, then shows a banner ad unless ad-free time is still running. Each number tap is
 * combined with the numpad's multiplier into a DartThrow for game.recordThrow. The public methods
 * setTurnState and updateButtons switch the buttons between manual input, which enables only
 * numbers the game reports open, and bot play driven by the Continue button. The shared field
 * gameLength, 15 or 10, decides which buttons, titles and score rows exist, so it must be set
 * before any view setup runs.
 */
package com.dorravia.dartsscoreboard.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.cricket.CricketGame;
import app.cricket.DartThrow;
import app.cricket.NumberRow;
import app.cricket.PlayerScore;
import app.cricket.PlayerStats;
import app.scoreboard.AuthBaseActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.dorravia.dartsscoreboard.AutoResizeTextView;
import com.dorravia.dartsscoreboard.NumpadCricket;
import com.dorravia.dartsscoreboard.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import java.util.Calendar;

/**
 * setLoggedIn and showMessage are not declared in this class, so they come from AuthBaseActivity
 * or its superclasses.
 */
public class CricketActivity extends AuthBaseActivity {
    /**
     * Supplies the multiplier for each throw through getTuple, and is reset to 1 through setTuple
     * after each recorded throw.
     */
    private NumpadCricket numpad;
    /**
     * Assigned in setupPlayers and read by every listener, so it is null until onCreate has got
     * that far; onDestroy checks for that.
     */
    private CricketGame game;
    /**
     * 16 and 15 each have a C and a T button, and 14 has btnNumber14 and btnNumber14Alt. Only one
     * of each pair is meant to be visible for a given layout, and both buttons of a pair submit
     * the same number.
     */
    private Button btnNumber20, btnNumber19, btnNumber18, btnNumber17, btnNumber16C, btnNumber16T, btnNumber15C, btnNumber15T, btnNumber14, btnNumber14Alt, btnNumber13, btnNumber12, btnNumber11, btnNumber10;
    /**
     * Declared as TextView rather than Button, but they get the same click and enable handling as
     * the number buttons.
     */
    private TextView btnNumber25, btnMiss, btnContinue;
    /**
     * Only its visibility is toggled, in bindNumpad and setupPlayers. It gets no click listener,
     * so tapping it records nothing.
     */
    private Button btnNumberDummy;
    /**
     * Lowest number in play: 15 for the standard board, or 10 when numbers 14 down to 10 are
     * added.
     */
    private int gameLength;
    /**
     * Read from preferences and passed unchanged to the CricketGame constructor.
     */
    private int botSpeed;
    /**
     * True only while at least one stored ad-free timestamp is later than the current time; see
     * loadPreferences.
     */
    private boolean adsRemoved;

    /**
     * Slot 1 has no score-info field because player 1 is always created; only slots 2 to 4 can be
     * hidden.
     */
    private LinearLayout scoreInfoLayout2, scoreInfoLayout3, scoreInfoLayout4;
    /**
     * Fields ending in 1 to 4 belong to player slots 1 to 4 and are passed together into that
     * slot's PlayerScore.
     */
    private TextView legStartIndicate1, legStartIndicate2, legStartIndicate3, legStartIndicate4;
    private TextView playerName1, playerName2, playerName3, playerName4, totalScore1, totalScore2, totalScore3, totalScore4;
    private TextView p1Throw1, p1Throw2, p1Throw3, p2Throw1, p2Throw2, p2Throw3, p3Throw1, p3Throw2, p3Throw3, p4Throw1, p4Throw2, p4Throw3;
    private TextView numLegs1, numLegs2, numLegs3, numLegs4, numTitle25;
    /**
     * Each player's column of score rows; createScoreCell appends one NumberRow per number in play
     * to it.
     */
    private LinearLayout numsLayoutP1, numsLayoutP2, numsLayoutP3, numsLayoutP4;

    /**
     * Set by setTurnState to the inverse of isOwnTurn. The undo listener reads it only while the
     * current player is a bot.
     */
    private boolean undoAllowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters. loadPreferences sets gameLength, which bindViews
        // and bindNumpad use for visibility. bindNumpad and bindViews must both run before
        // setupPlayers, because setupPlayers reads btnNumber25, numTitle25, btnNumber14 and the
        // score layouts they assign.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cricket);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The login state is set from whether Firebase currently has a signed-in user, with no
        // listener for later changes here.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        setLoggedIn(user != null);

        loadPreferences();
        bindViews();
        bindNumpad();
        setupPlayers();
        loadAd();

        // Portrait is locked after the views are built; getAdSize relies on this lock when it asks
        // for an anchored banner for the current orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        // game stays null if onCreate did not reach setupPlayers. Otherwise any pending bot
        // auto-throw is cancelled before the activity is torn down.
        if (game != null) {
            game.cancelAutoThrow();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            // The toolbar Up arrow opens the same stop dialog as the back button instead of
            // leaving at once.
            case android.R.id.home:
                showStopDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only index 2 gives the 10 game. Any other value, including the default 1, gives 15; for
        // example, stored 0 leads to gameLength 15.
        int gameLengthIndex = sharedPref.getInt("pref_gametype", 1);
        // lowest number in play
        gameLength = gameLengthIndex == 2 ? 10 : 15;
        botSpeed = sharedPref.getInt("pref_prefdartbotspeed", 2);
        // Both timestamps are epoch milliseconds and default to -1 when absent. With both absent,
        // max is -1, which is never later than now, so ads stay on.
        long timestampAdFree = sharedPref.getLong("pref_sku_oneyearadfree", -1);
        long timestampSupporter = sharedPref.getLong("pref_noadsuntiltimestamp", -1);
        // Taking the max means either purchase alone is enough. For example, if one timestamp is a
        // month ahead and the other is -1, adsRemoved is true.
        adsRemoved = Math.max(timestampAdFree, timestampSupporter) > Calendar.getInstance().getTimeInMillis();
    }

    private void bindViews() {
        // Undo and statistics are image views wired to listener fields. Field initializers run at
        // construction, so these listeners already exist when onCreate calls this method.
        findViewById(R.id.ivUndoScore).setOnClickListener(undoListener);
        findViewById(R.id.ivStatistics).setOnClickListener(statsListener);

        //Score info
        scoreInfoLayout2 = findViewById(R.id.llScoreInfo2);
        scoreInfoLayout3 = findViewById(R.id.llScoreInfo3);
        scoreInfoLayout4 = findViewById(R.id.llScoreInfo4);
        numsLayoutP1 = findViewById(R.id.llNumsP1);
        numsLayoutP2 = findViewById(R.id.llNumsP2);
        numsLayoutP3 = findViewById(R.id.llNumsP3);
        numsLayoutP4 = findViewById(R.id.llNumsP4);

        //Player names and legs/sets
        legStartIndicate1 = findViewById(R.id.tvLegStartIndicate1);
        legStartIndicate2 = findViewById(R.id.tvLegStartIndicate2);
        legStartIndicate3 = findViewById(R.id.tvLegStartIndicate3);
        legStartIndicate4 = findViewById(R.id.tvLegStartIndicate4);
        playerName1 = findViewById(R.id.tvPlayerName1);
        playerName2 = findViewById(R.id.tvPlayerName2);
        playerName3 = findViewById(R.id.tvPlayerName3);
        playerName4 = findViewById(R.id.tvPlayerName4);
        numLegs1 = findViewById(R.id.tvNumLegs1);
        numLegs2 = findViewById(R.id.tvNumLegs2);
        numLegs3 = findViewById(R.id.tvNumLegs3);
        numLegs4 = findViewById(R.id.tvNumLegs4);
        totalScore1 = findViewById(R.id.tvTotalScore1);
        totalScore2 = findViewById(R.id.tvTotalScore2);
        totalScore3 = findViewById(R.id.tvTotalScore3);
        totalScore4 = findViewById(R.id.tvTotalScore4);

        //Numbers
        TextView numTitle14 = findViewById(R.id.tvNumTitle14);
        TextView numTitle13 = findViewById(R.id.tvNumTitle13);
        TextView numTitle12 = findViewById(R.id.tvNumTitle12);
        TextView numTitle11 = findViewById(R.id.tvNumTitle11);
        TextView numTitle10 = findViewById(R.id.tvNumTitle10);
        // Kept as a field, unlike the other titles, because setupPlayers hides it when the bull is
        // excluded.
        numTitle25 = findViewById(R.id.tvNumTitle25);
        numTitle14.setVisibility(gameLength == 10 ? View.VISIBLE : View.GONE);
        numTitle13.setVisibility(gameLength == 10 ? View.VISIBLE : View.GONE);
        numTitle12.setVisibility(gameLength == 10 ? View.VISIBLE : View.GONE);
        numTitle11.setVisibility(gameLength == 10 ? View.VISIBLE : View.GONE);
        numTitle10.setVisibility(gameLength == 10 ? View.VISIBLE : View.GONE);

        //Dart throws
        p1Throw1 = findViewById(R.id.tvP1Throw1);
        p1Throw2 = findViewById(R.id.tvP1Throw2);
        p1Throw3 = findViewById(R.id.tvP1Throw3);
        p2Throw1 = findViewById(R.id.tvP2Throw1);
        p2Throw2 = findViewById(R.id.tvP2Throw2);
        p2Throw3 = findViewById(R.id.tvP2Throw3);
        p3Throw1 = findViewById(R.id.tvP3Throw1);
        p3Throw2 = findViewById(R.id.tvP3Throw2);
        p3Throw3 = findViewById(R.id.tvP3Throw3);
        p4Throw1 = findViewById(R.id.tvP4Throw1);
        p4Throw2 = findViewById(R.id.tvP4Throw2);
        p4Throw3 = findViewById(R.id.tvP4Throw3);
    }

    /**
     * Builds the statistics table fresh on every tap. A label column comes first, then one column
     * per player, and every column has the same row order so the rows line up.
     */
    private final View.OnClickListener statsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LinearLayout ll = new LinearLayout(view.getContext());
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ll.setOrientation(LinearLayout.VERTICAL);
            LinearLayout columnsRow = new LinearLayout(view.getContext());
            // Two empty rows head the label column, the second in bold. They line up with each
            // player column's empty first row and bold name row.
            TextView txtOffset = new TextView(view.getContext());
            txtOffset.setText("");
            txtOffset.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            columnsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            columnsRow.setOrientation(LinearLayout.HORIZONTAL);
            ll.addView(columnsRow);
            // One params object with width 0 and weight 1 is shared by the label column and every
            // player column, so all columns split the width equally.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            LinearLayout labelColumn = new LinearLayout(view.getContext());
            labelColumn.setLayoutParams(layoutParams);
            labelColumn.setOrientation(LinearLayout.VERTICAL);
            labelColumn.addView(txtOffset);
            txtOffset = new TextView(view.getContext());
            txtOffset.setText("");
            txtOffset.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            txtOffset.setTypeface(Typeface.DEFAULT_BOLD);
            labelColumn.addView(txtOffset);
            TextView legsLabel = new TextView(view.getContext());
            legsLabel.setText(getString(R.string.legs));
            legsLabel.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            labelColumn.addView(legsLabel);
            TextView mprLabel = new TextView(view.getContext());
            mprLabel.setText(getString(R.string.mpr));
            mprLabel.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            labelColumn.addView(mprLabel);
            TextView fiveMprLabel = new TextView(view.getContext());
            fiveMprLabel.setText(getString(R.string.five_mpr));
            fiveMprLabel.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            labelColumn.addView(fiveMprLabel);
            TextView sixMprLabel = new TextView(view.getContext());
            sixMprLabel.setText(getString(R.string.six_mpr));
            sixMprLabel.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            labelColumn.addView(sixMprLabel);
            TextView sevenMprLabel = new TextView(view.getContext());
            sevenMprLabel.setText(getString(R.string.seven_mpr));
            sevenMprLabel.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            labelColumn.addView(sevenMprLabel);
            TextView eightMprLabel = new TextView(view.getContext());
            eightMprLabel.setText(getString(R.string.eight_mpr));
            eightMprLabel.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            labelColumn.addView(eightMprLabel);
            TextView nineMprLabel = new TextView(view.getContext());
            nineMprLabel.setText(getString(R.string.nine_mpr));
            nineMprLabel.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            labelColumn.addView(nineMprLabel);
            columnsRow.addView(labelColumn);

            // Adds one column per player in the iteration order of the map returned by getPlayers.
            for (PlayerScore ps : game.getPlayers().values()) {
                PlayerStats stats = ps.getStatistics();
                LinearLayout playerColumn = new LinearLayout(view.getContext());
                playerColumn.setLayoutParams(layoutParams);
                playerColumn.setOrientation(LinearLayout.VERTICAL);
                TextView text = new TextView(view.getContext());
                text.setText("");
                text.setTextAppearance(view.getContext(), R.style.PopupStatsText);
                playerColumn.addView(text);
                text = new TextView(view.getContext());
                text.setText(ps.getName());
                text.setTextAppearance(view.getContext(), R.style.PopupStatsText);
                text.setTypeface(Typeface.DEFAULT_BOLD);
                playerColumn.addView(text);
                text = new TextView(view.getContext());
                // The values below must stay in the same order as the labels added above: legs,
                // then MPR, then five to nine MPR.
                text.setText(ps.getTurnCountText());
                text.setTextAppearance(view.getContext(), R.style.PopupStatsText);
                playerColumn.addView(text);
                text = new TextView(view.getContext());
                text.setText(stats.getMpr());
                text.setTextAppearance(view.getContext(), R.style.PopupStatsText);
                playerColumn.addView(text);
                text = new TextView(view.getContext());
                text.setText(stats.getFiveMpr());
                text.setTextAppearance(view.getContext(), R.style.PopupStatsText);
                playerColumn.addView(text);
                text = new TextView(view.getContext());
                text.setText(stats.getSixMpr());
                text.setTextAppearance(view.getContext(), R.style.PopupStatsText);
                playerColumn.addView(text);
                text = new TextView(view.getContext());
                text.setText(stats.getSevenMpr());
                text.setTextAppearance(view.getContext(), R.style.PopupStatsText);
                playerColumn.addView(text);
                text = new TextView(view.getContext());
                text.setText(stats.getEightMpr());
                text.setTextAppearance(view.getContext(), R.style.PopupStatsText);
                playerColumn.addView(text);
                text = new TextView(view.getContext());
                text.setText(stats.getNineMpr());
                text.setTextAppearance(view.getContext(), R.style.PopupStatsText);
                playerColumn.addView(text);
                columnsRow.addView(playerColumn);
            }

            // An empty row separates the table from the MPR explanation, which is added to the
            // outer vertical layout below columnsRow.
            txtOffset = new TextView(view.getContext());
            txtOffset.setText("");
            txtOffset.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            TextView textViewLatestTurn = new TextView(view.getContext());
            textViewLatestTurn.setText(getString(R.string.mpr_explanation));
            textViewLatestTurn.setTextAppearance(view.getContext(), R.style.PopupStatsText);
            ll.addView(txtOffset);
            ll.addView(textViewLatestTurn);

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(getString(R.string.statistics));
            builder.setView(ll);

            // Close only dismisses the dialog and leaves the game state untouched.
            builder.setPositiveButton("Close", CricketActivity::dismissDialog);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Each slot's name falls back to a default string when empty. Each bot id defaults to -1 and
     * is passed unchanged to PlayerScore.
     */
    private void setupPlayers() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String p1Name = sharedPref.getString("pref_player1", "");
        long p1BotId = sharedPref.getLong("pref_bot1id", -1);
        String p2Name = sharedPref.getString("pref_player2", "");
        long p2BotId = sharedPref.getLong("pref_bot2id", -1);
        String p3Name = sharedPref.getString("pref_player3", "");
        long p3BotId = sharedPref.getLong("pref_bot3id", -1);
        String p4Name = sharedPref.getString("pref_player4", "");
        long p4BotId = sharedPref.getLong("pref_bot4id", -1);
        if (TextUtils.isEmpty(p1Name)) {
            p1Name = getString(R.string.default_p1);
        }
        if (TextUtils.isEmpty(p2Name)) {
            p2Name = getString(R.string.default_p2);
        }
        if (TextUtils.isEmpty(p3Name)) {
            p3Name = getString(R.string.default_p3);
        }
        if (TextUtils.isEmpty(p4Name)) {
            p4Name = getString(R.string.default_p4);
        }
        // Player 1 is always built. Player n is built only when numPlayers is greater than n-1.
        // For example, numPlayers 3 builds players 1 to 3 and hides slot 4.
        int numPlayers = sharedPref.getInt("pref_numplayers", 2);
        boolean includeBull = sharedPref.getBoolean("pref_includebull", true);
        // Without the bull, the 25 button and title are hidden. In the 10 game the 14 button is
        // swapped for btnNumber14Alt and the dummy is hidden; in the 15 game the dummy is shown.
        // This overrides the visibility bindNumpad set, so bindNumpad must run first.
        if (!includeBull) {
            btnNumber25.setVisibility(View.GONE);
            numTitle25.setVisibility(View.GONE);
            if (gameLength == 10) {
                btnNumber14.setVisibility(View.GONE);
                btnNumber14Alt.setVisibility(View.VISIBLE);
                btnNumberDummy.setVisibility(View.GONE);
            }
            else if (gameLength == 15) {
                btnNumberDummy.setVisibility(View.VISIBLE);
            }
        }

        // The game is created only after the preferences are read and the bull visibility is
        // settled. restart() is called only once every player has been added.
        game = new CricketGame(this, gameLength, includeBull, botSpeed);
        //Player 1
        NumberRow row20P1 = createScoreCell(numsLayoutP1);
        NumberRow row19P1 = createScoreCell(numsLayoutP1);
        NumberRow row18P1 = createScoreCell(numsLayoutP1);
        NumberRow row17P1 = createScoreCell(numsLayoutP1);
        NumberRow row16P1 = createScoreCell(numsLayoutP1);
        NumberRow row15P1 = createScoreCell(numsLayoutP1);
        // Rows for numbers not in play stay null and are passed to PlayerScore as null.
        NumberRow row14P1 = null;
        NumberRow row13P1 = null;
        NumberRow row12P1 = null;
        NumberRow row11P1 = null;
        NumberRow row10P1 = null;

        // With gameLength limited to 15 or 10, this branch runs only for the 10 game. It also
        // raises the column layout's own weight in its parent to 12 before the five extra rows are
        // added.
        if (gameLength <= 14) {
            numsLayoutP1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 12.0f));
            row14P1 = createScoreCell(numsLayoutP1);
            row13P1 = createScoreCell(numsLayoutP1);
            row12P1 = createScoreCell(numsLayoutP1);
            row11P1 = createScoreCell(numsLayoutP1);
            row10P1 = createScoreCell(numsLayoutP1);
        }
        // Stays null when the bull is excluded, matching the hidden bull button and title.
        NumberRow rowBullP1 = null;
        if (includeBull) {
            rowBullP1 = createScoreCell(numsLayoutP1);
        }
        // PlayerScore receives every view for this slot, in a fixed argument order shared by all
        // four slots.
        PlayerScore player1 = new PlayerScore(p1Name, gameLength, includeBull, p1BotId, legStartIndicate1, playerName1, numLegs1, totalScore1,
                row20P1, row19P1, row18P1, row17P1, row16P1, row15P1, row14P1, row13P1, row12P1, row11P1, row10P1, rowBullP1, p1Throw1, p1Throw2, p1Throw3);
        game.addPlayer(player1);

        //Player 2
        if (numPlayers > 1) {
            NumberRow row20P2 = createScoreCell(numsLayoutP2);
            NumberRow row19P2 = createScoreCell(numsLayoutP2);
            NumberRow row18P2 = createScoreCell(numsLayoutP2);
            NumberRow row17P2 = createScoreCell(numsLayoutP2);
            NumberRow row16P2 = createScoreCell(numsLayoutP2);
            NumberRow row15P2 = createScoreCell(numsLayoutP2);
            NumberRow row14P2 = null, row13P2 = null, row12P2 = null, row11P2 = null, row10P2 = null;

            if (gameLength <= 14) {
                numsLayoutP2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 12.0f));
                row14P2 = createScoreCell(numsLayoutP2);
                row13P2 = createScoreCell(numsLayoutP2);
                row12P2 = createScoreCell(numsLayoutP2);
                row11P2 = createScoreCell(numsLayoutP2);
                row10P2 = createScoreCell(numsLayoutP2);
            }
            NumberRow rowBullP2 = null;
            if (includeBull) {
                rowBullP2 = createScoreCell(numsLayoutP2);
            }
            PlayerScore player2 = new PlayerScore(p2Name, gameLength, includeBull, p2BotId, legStartIndicate2, playerName2, numLegs2, totalScore2,
                    row20P2, row19P2, row18P2, row17P2, row16P2, row15P2, row14P2, row13P2, row12P2, row11P2, row10P2, rowBullP2, p2Throw1, p2Throw2, p2Throw3);
            game.addPlayer(player2);
        }
        else {
            // The two-player default keeps slot 2. Slots 3 and 4 are also set VISIBLE explicitly
            // when used, not only hidden when unused.
            scoreInfoLayout2.setVisibility(View.GONE);
        }

        //Player 3
        if (numPlayers > 2) {
            NumberRow row20P3 = createScoreCell(numsLayoutP3);
            NumberRow row19P3 = createScoreCell(numsLayoutP3);
            NumberRow row18P3 = createScoreCell(numsLayoutP3);
            NumberRow row17P3 = createScoreCell(numsLayoutP3);
            NumberRow row16P3 = createScoreCell(numsLayoutP3);
            NumberRow row15P3 = createScoreCell(numsLayoutP3);
            NumberRow row14P3 = null, row13P3 = null, row12P3 = null, row11P3 = null, row10P3 = null;

            if (gameLength <= 14) {
                numsLayoutP3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 12.0f));
                row14P3 = createScoreCell(numsLayoutP3);
                row13P3 = createScoreCell(numsLayoutP3);
                row12P3 = createScoreCell(numsLayoutP3);
                row11P3 = createScoreCell(numsLayoutP3);
                row10P3 = createScoreCell(numsLayoutP3);
            }
            NumberRow rowBullP3 = null;
            if (includeBull) {
                rowBullP3 = createScoreCell(numsLayoutP3);
            }
            PlayerScore player3 = new PlayerScore(p3Name, gameLength, includeBull, p3BotId, legStartIndicate3, playerName3, numLegs3, totalScore3,
                    row20P3, row19P3, row18P3, row17P3, row16P3, row15P3, row14P3, row13P3, row12P3, row11P3, row10P3, rowBullP3, p3Throw1, p3Throw2, p3Throw3);
            game.addPlayer(player3);
            scoreInfoLayout3.setVisibility(View.VISIBLE);
        }
        else {
            scoreInfoLayout3.setVisibility(View.GONE);
        }

        //Player 4
        if (numPlayers > 3) {
            NumberRow row20P4 = createScoreCell(numsLayoutP4);
            NumberRow row19P4 = createScoreCell(numsLayoutP4);
            NumberRow row18P4 = createScoreCell(numsLayoutP4);
            NumberRow row17P4 = createScoreCell(numsLayoutP4);
            NumberRow row16P4 = createScoreCell(numsLayoutP4);
            NumberRow row15P4 = createScoreCell(numsLayoutP4);
            NumberRow row14P4 = null, row13P4 = null, row12P4 = null, row11P4 = null, row10P4 = null;

            if (gameLength <= 14) {
                numsLayoutP4.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 12.0f));
                row14P4 = createScoreCell(numsLayoutP4);
                row13P4 = createScoreCell(numsLayoutP4);
                row12P4 = createScoreCell(numsLayoutP4);
                row11P4 = createScoreCell(numsLayoutP4);
                row10P4 = createScoreCell(numsLayoutP4);
            }
            NumberRow rowBullP4 = null;
            if (includeBull) {
                rowBullP4 = createScoreCell(numsLayoutP4);
            }
            PlayerScore player4 = new PlayerScore(p4Name, gameLength, includeBull, p4BotId, legStartIndicate4, playerName4, numLegs4, totalScore4,
                    row20P4, row19P4, row18P4, row17P4, row16P4, row15P4, row14P4, row13P4, row12P4, row11P4, row10P4, rowBullP4, p4Throw1, p4Throw2, p4Throw3);
            game.addPlayer(player4);
            scoreInfoLayout4.setVisibility(View.VISIBLE);
        }
        else {
            scoreInfoLayout4.setVisibility(View.GONE);
        }

        // Called once, after every player has been added.
        game.restart();
    }

    /**
     * Builds one score row: a horizontal layout with weight 1 inside parentRow, holding an image
     * and a text view side by side. It returns a NumberRow wrapping those three views, and the row
     * is already attached to parentRow.
     */
    private NumberRow createScoreCell(LinearLayout parentRow) {
        LinearLayout ll = new LinearLayout(CricketActivity.this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        ImageView imageView = new ImageView(CricketActivity.this);
        AutoResizeTextView textView = new AutoResizeTextView(CricketActivity.this);

        // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so with width 0 and weight 1
        // each of the two children takes half the row.
        imageView.setLayoutParams(new TableLayout.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 1f));
        textView.setLayoutParams(new TableLayout.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 1f));
        textView.setTextSize(100.0f);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(Color.parseColor("#ffffff"));
        ll.addView(imageView);
        ll.addView(textView);
        parentRow.addView(ll);
        return new NumberRow(ll, imageView, textView);
    }

    private void loadAd() {
        FrameLayout frameLayoutAdContainer = findViewById(R.id.ad_view_container);
        // The AdView is created and attached only when ads are not removed; otherwise the
        // container is hidden and no ad request is made.
        if (!adsRemoved) {
            frameLayoutAdContainer.setVisibility(View.VISIBLE);
            //add ads view
            BaseAdView ad = new AdView(this);
            frameLayoutAdContainer.addView(ad);
            AdRequest adRequest = new AdRequest.Builder().build();

            // The Mobile Ads SDK needs the unit id and size to be set before loadAd is called.
            ad.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            ad.setAdSize(getAdSize());
            ad.loadAd(adRequest);
        }
        else {
            frameLayoutAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Converts the display width from pixels to density-independent pixels for an adaptive banner.
     * For example, 1080 px at density 2.625 gives 411.4, which the int cast truncates to 411.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Note: Cricket orientation is locked to portrait
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Assigns every numpad field and sets the base visibility for the chosen gameLength.
     * setupPlayers may later change btnNumber14, btnNumber14Alt and the dummy when the bull is
     * excluded.
     */
    private void bindNumpad() {
        numpad = findViewById(R.id.numpadcricket);

        btnNumber20 = findViewById(R.id.btnNumber20);
        btnNumber19 = findViewById(R.id.btnNumber19);
        btnNumber18 = findViewById(R.id.btnNumber18);
        btnNumber17 = findViewById(R.id.btnNumber17);
        btnNumber16C = findViewById(R.id.btnNumber16C);
        btnNumber16T = findViewById(R.id.btnNumber16T);
        btnNumber15C = findViewById(R.id.btnNumber15C);
        btnNumber15T = findViewById(R.id.btnNumber15T);
        btnNumber14 = findViewById(R.id.btnNumber14);
        btnNumber14Alt = findViewById(R.id.btnNumber14_2);
        btnNumber13 = findViewById(R.id.btnNumber13);
        btnNumber12 = findViewById(R.id.btnNumber12);
        btnNumber11 = findViewById(R.id.btnNumber11);
        btnNumber10 = findViewById(R.id.btnNumber10);

        btnNumber25 = findViewById(R.id.btnNumber25);
        btnMiss = findViewById(R.id.btnMiss);
        btnContinue = findViewById(R.id.btnContinue);
        btnNumberDummy = findViewById(R.id.btnNumberDummy);

        // The 10 game uses the T variants of 16 and 15 and shows the extra number buttons and the
        // dummy. The 15 game uses the C variants and hides all of those.
        if (gameLength == 10) {
            btnNumber16C.setVisibility(View.GONE);
            btnNumber16T.setVisibility(View.VISIBLE);
            btnNumber15C.setVisibility(View.GONE);
            btnNumber15T.setVisibility(View.VISIBLE);
            btnNumber14.setVisibility(View.VISIBLE);
            btnNumber14Alt.setVisibility(View.GONE);
            btnNumber13.setVisibility(View.VISIBLE);
            btnNumber12.setVisibility(View.VISIBLE);
            btnNumber11.setVisibility(View.VISIBLE);
            btnNumber10.setVisibility(View.VISIBLE);
            btnNumberDummy.setVisibility(View.VISIBLE);
        }
        else {
            btnNumber16C.setVisibility(View.VISIBLE);
            btnNumber16T.setVisibility(View.GONE);
            btnNumber15C.setVisibility(View.VISIBLE);
            btnNumber15T.setVisibility(View.GONE);
            btnNumber14.setVisibility(View.GONE);
            btnNumber14Alt.setVisibility(View.GONE);
            btnNumber13.setVisibility(View.GONE);
            btnNumber12.setVisibility(View.GONE);
            btnNumber11.setVisibility(View.GONE);
            btnNumber10.setVisibility(View.GONE);
            btnNumberDummy.setVisibility(View.GONE);
        }

        // Every number button, plus 25 and Miss, shares numberListener, which works out the number
        // from the sender's identity. Continue has its own handler.
        btnNumber20.setOnClickListener(numberListener);
        btnNumber19.setOnClickListener(numberListener);
        btnNumber18.setOnClickListener(numberListener);
        btnNumber17.setOnClickListener(numberListener);
        btnNumber16C.setOnClickListener(numberListener);
        btnNumber16T.setOnClickListener(numberListener);
        btnNumber15C.setOnClickListener(numberListener);
        btnNumber15T.setOnClickListener(numberListener);
        btnNumber14.setOnClickListener(numberListener);
        btnNumber14Alt.setOnClickListener(numberListener);
        btnNumber13.setOnClickListener(numberListener);
        btnNumber12.setOnClickListener(numberListener);
        btnNumber11.setOnClickListener(numberListener);
        btnNumber10.setOnClickListener(numberListener);

        btnNumber25.setOnClickListener(numberListener);
        btnMiss.setOnClickListener(numberListener);
        btnContinue.setOnClickListener(this::onContinueClicked);
    }

    /**
     * Continue is only meaningful while the current player is a bot. Disabling it right after
     * autoThrowIfReady stops a second tap from calling it again. updateButtons re-enables it the
     * next time a bot's turn is shown with disableButtons true.
     */
    private void onContinueClicked(View view) {
        if (game.isCurrentPlayerBot()) {
            game.autoThrowIfReady();
            btnContinue.setEnabled(false);
        }
        else {
            // On a human player's turn, Continue only shows a generic error message and changes no
            // state.
            showMessage(getString(R.string.something_went_wrong));
        }
    }

    /**
     * These helpers match DialogInterface.OnClickListener, so they are passed as method
     * references. cancel also fires any cancel listener, which dismiss does not.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Ends the activity without asking the game to do anything first.
     */
    private void closeMatch(DialogInterface dialog, int id) {
        finish();
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * super.onBackPressed is not called, so back can only leave through the stop dialog's close
     * button.
     */
    @Override
    public void onBackPressed() {
        showStopDialog();
    }

    /**
     * undoAllowed and the button disabling both follow the inverse of isOwnTurn. When the current
     * player is a bot and it is the own turn, autoThrowIfReady runs at once. In the other case,
     * updateButtons shows Continue, and onContinueClicked makes that call instead.
     */
    public void setTurnState(boolean isOwnTurn) {
        undoAllowed = !isOwnTurn;
        updateButtons(!isOwnTurn);

        // The buttons are updated before the bot throws, so number buttons are already disabled
        // when autoThrowIfReady runs.
        if (game.isCurrentPlayerBot() && isOwnTurn) {
            game.autoThrowIfReady();
        }
    }

    /**
     * If the current player is a bot, every number button is disabled. disableButtons then only
     * picks between a visible but disabled Miss (false) and an enabled Continue (true). In the
     * other branch disableButtons has no effect: each number button is enabled only while
     * game.isOpen reports it open, and Miss is re-enabled.
     */
    public void updateButtons(boolean disableButtons) {
        if (game.isCurrentPlayerBot()) {
            btnNumber20.setEnabled(false);
            btnNumber19.setEnabled(false);
            btnNumber18.setEnabled(false);
            btnNumber17.setEnabled(false);
            btnNumber16C.setEnabled(false);
            btnNumber16T.setEnabled(false);
            btnNumber15C.setEnabled(false);
            btnNumber15T.setEnabled(false);
            // Each threshold enables handling for one extra number. With gameLength 15 none of
            // these branches run; with 10 all of them do. 14 and 14Alt are handled together.
            if (gameLength <= 14) {
                btnNumber14.setEnabled(false);
                btnNumber14Alt.setEnabled(false);
            }
            if (gameLength <= 13) {
                btnNumber13.setEnabled(false);
            }
            if (gameLength <= 12) {
                btnNumber12.setEnabled(false);
            }
            if (gameLength <= 11) {
                btnNumber11.setEnabled(false);
            }
            if (gameLength <= 10) {
                btnNumber10.setEnabled(false);
            }
            btnNumber25.setEnabled(false);

            // When disableButtons is false, Miss stays visible but disabled. This is the bot state
            // in which autoThrowIfReady is called directly from setTurnState.
            if (!disableButtons) {
                btnMiss.setVisibility(View.VISIBLE);
                btnMiss.setEnabled(false);
                btnContinue.setVisibility(View.GONE);
            }
            else {
                btnMiss.setVisibility(View.GONE);
                btnContinue.setVisibility(View.VISIBLE);
                btnContinue.setEnabled(true);
            }
        }
        else {
            btnNumber20.setEnabled(game.isOpen(20));
            btnNumber19.setEnabled(game.isOpen(19));
            btnNumber18.setEnabled(game.isOpen(18));
            btnNumber17.setEnabled(game.isOpen(17));
            // Both variants of 16, and of 15, follow the same isOpen check, so whichever variant
            // is visible shows the right state.
            btnNumber16C.setEnabled(game.isOpen(16));
            btnNumber16T.setEnabled(game.isOpen(16));
            btnNumber15C.setEnabled(game.isOpen(15));
            btnNumber15T.setEnabled(game.isOpen(15));
            if (gameLength <= 14) {
                btnNumber14.setEnabled(game.isOpen(14));
                btnNumber14Alt.setEnabled(game.isOpen(14));
            }
            if (gameLength <= 13) {
                btnNumber13.setEnabled(game.isOpen(13));
            }
            if (gameLength <= 12) {
                btnNumber12.setEnabled(game.isOpen(12));
            }
            if (gameLength <= 11) {
                btnNumber11.setEnabled(game.isOpen(11));
            }
            if (gameLength <= 10) {
                btnNumber10.setEnabled(game.isOpen(10));
            }
            // The 25 button's enabled state follows isOpen(25) even when it is hidden because the
            // bull is excluded.
            btnNumber25.setEnabled(game.isOpen(25));

            btnMiss.setVisibility(View.VISIBLE);
            btnMiss.setEnabled(true);
            btnContinue.setVisibility(View.GONE);
        }
    }

    /**
     * There is no positive button. The negative button finishes the activity, and the neutral
     * button only cancels the dialog.
     */
    public void showStopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.stop_game_title));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(getString(R.string.stop_game_text));

        builder.setNegativeButton(getString(R.string.close_match),
                this::closeMatch);
        builder.setNeutralButton(getString(R.string.cancel),
                CricketActivity::cancelDialog);

        builder.show();
    }

    public void showUndoDialog() {
        // Yes and No share this listener; only the positive button undoes a throw.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                game.undoLastThrow();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.undo_are_you_sure)).setPositiveButton(
                getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * A field initialized at construction, so it is non-null when bindNumpad registers it from
     * onCreate.
     */
    private final View.OnClickListener numberListener = this::numberButtonPressed;

    private void numberButtonPressed(View sender) {
        // The sender is compared by reference. The 16, 15 and 14 pairs submit at once and return.
        // Miss maps to 0, and an unmatched view returns without recording anything.
        int number = 0;
        if (sender == btnNumber20) number = 20;
        else if (sender == btnNumber19) number = 19;
        else if (sender == btnNumber18) number = 18;
        else if (sender == btnNumber17) number = 17;
        else if (sender == btnNumber16C || sender == btnNumber16T) {
            submitThrow(16);
            return;
        }
        else if (sender == btnNumber15C || sender == btnNumber15T) {
            submitThrow(15);
            return;
        }
        else if (sender == btnNumber14 || sender == btnNumber14Alt) {
            submitThrow(14);
            return;
        }
        else if (sender == btnNumber13) number = 13;
        else if (sender == btnNumber12) number = 12;
        else if (sender == btnNumber11) number = 11;
        else if (sender == btnNumber10) number = 10;
        else if (sender == btnNumber25) number = 25;
        else if (sender == btnMiss) number = 0;
        else {
            return;
        }

        submitThrow(number);
    }

    private void submitThrow(int number) {
        // The multiplier is read at tap time. For example, after choosing 2 and tapping 19, the
        // throw is a double 19.
        int multiplier = numpad.getTuple();

        //there is no triple bull
        if (multiplier == 3 && number == 25) {
            // Returning here skips setTuple(1), so the numpad keeps multiplier 3 for the next tap.
            showMessage(getString(R.string.score_not_possible));
            return;
        }

        DartThrow dartThrow = new DartThrow(multiplier, number);
        game.recordThrow(dartThrow);
        // Resetting to 1 makes the next throw a single unless the user picks a multiplier again.
        numpad.setTuple(1);
    }

    /**
     * Like numberListener, this is created at construction, before bindViews attaches it.
     */
    private final View.OnClickListener undoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Undo opens when the current player is not a bot, or when undoAllowed is set (the last
            // setTurnState call said it was not the own turn). When the current player is a bot
            // during the own turn, the tap does nothing.
            if (!game.isCurrentPlayerBot() || undoAllowed) {
                showUndoDialog();
            }
        }
    };
}
