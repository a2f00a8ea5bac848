/*
 * Runs a one- or two-player darts scoring screen. It reads match, numpad and ad settings from the
 * default shared preferences, then builds a MatchController with one Player per participant, each
 * bound to that player's score and statistics views. Numpad, undo, tab and menu events are routed
 * to the controller, and onCreate fixes the setup order: numpad preferences, view binding, numpad
 * selection, match settings and controller creation, login text, banner ad, then screen
 * orientation. Digit keys build the current player's input text, and OK parses it and submits it
 * as a throw together with the active numpad's dart and double-attempt counts. The activeNumpad,
 * numpad2020Active and matchController fields are written during setup and read by every later
 * handler.
 */
package com.dorravia.dartsscoreboard.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.dorravia.dartsscoreboard.EventLogger;
import com.dorravia.dartsscoreboard.MyApplication;
import com.dorravia.dartsscoreboard.Numpad;
import com.dorravia.dartsscoreboard.Numpad2020;
import com.dorravia.dartsscoreboard.R;

import app.darts.match.LimitType;
import app.darts.match.MatchController;
import app.darts.match.MatchUnit;
import app.darts.match.StatsSink;
import app.scoreboard.AuthBaseActivity;
import match.Player;

import java.util.Calendar;

/**
 * Keeps the preference-derived match setup in fields, so click handlers and dialogs created later
 * can reach it without reading the preferences again.
 */
public class MatchTabbed extends AuthBaseActivity {

    /**
     * Assigned only inside loadMatchSettings, so it is null before that runs; every click handler
     * below dereferences it without a check.
     */
    private MatchController matchController;

    int numPlayers;
    int startScore;
    MatchUnit matchMode;
    LimitType matchLengthType;
    int matchLength;
    int numToWinMatch;
    /**
     * Either 171 or 180, as set by the stat buttons. It is persisted under pref_stathighscore and
     * handed to each Player when the match is built.
     */
    private int statHighScore;
    int legsPerSet;
    int checkoutType;

    String player1Id;
    String player2Id;
    String player1Name;
    String player2Name;

    /**
     * Set by setupNumpad from numpadType == 1 and read afterwards by loadMatchSettings for the
     * controller, the players and the checkout rows, so setupNumpad must run first.
     */
    private boolean numpad2020Active;

    /**
     * Whichever of numpadClassic or numpad2020 loadMatchSettings made visible. All dart-count,
     * double-attempt, bust and clear-mode queries and all visit or leg updates go to this one
     * object.
     */
    StatsSink activeNumpad;
    Numpad numpadClassic;
    Numpad2020 numpad2020;

    /**
     * Read from pref_numpad, where 1 selects the 2020 numpad and any other value selects the
     * classic one.
     */
    int numpadType;
    int dartBotSpeed;
    private boolean loggedIn;
    private String userFullName;

    /**
     * Epoch milliseconds. Both default to -1 when the preference is absent, which always lies in
     * the past, so the banner is shown in that case.
     */
    private long noAdsUntilMillis;
    private long adFreeUntilMillis;
    /**
     * Ends up true only while adFreeUntilMillis lies in the future; it is passed on to
     * logMatchStart.
     */
    private boolean adsEnabled;

    /**
     * Makes only the first successful save in this activity instance show the long snackbar; it is
     * set to false right after that.
     */
    private boolean firstSaveFlag = true;
    /**
     * Read from pref_screenpref; 2 requests landscape in onCreate and any other value, including
     * the default 1, requests portrait.
     */
    int screenOrientation;
    private FirebaseAuth firebaseAuth;

    TextView scoreTab;
    TextView statsTab;
    TextView shareTab;

    LinearLayout scoreLayout;
    LinearLayout statsLayout;
    LinearLayout shareLayout;

    TextView firebaseTitle;
    TextView firebaseOpenLink;

    LinearLayout player1AreaLayout;
    LinearLayout player2AreaLayout;
    LinearLayout scoreInfo1Layout;
    LinearLayout scoreInfo2Layout;
    LinearLayout dartsWinLayout;

    ImageView undoImage1;
    ImageView undoImage2;

    TextView score171Button;
    TextView score180Button;

    Button numberButton1;
    Button numberButton2;
    Button numberButton3;
    Button numberButton4;
    Button numberButton5;
    Button numberButton6;
    Button numberButton7;
    Button numberButton8;
    Button numberButton9;
    Button numberButton0;
    Button clearButton;

    TextView currentScore1;
    TextView currentScore2;
    TextView totalScore1;
    TextView totalScore2;
    TextView lastScore1;
    TextView lastScore2;
    TextView lastScore;
    TextView playerName1;
    TextView playerName2;
    TextView checkout1;
    TextView checkout2;
    TextView matchInfo1;
    TextView matchInfo2;

    TextView statsPlayerName1;
    TextView statsPlayerName2;
    TextView sets1;
    TextView sets2;
    TextView legs1;
    TextView legs2;
    TextView handicap1;
    TextView handicap2;
    TextView numSets1;
    TextView numSets2;
    TextView numLegs1;
    TextView numLegs2;
    TextView firstNineAverage1;
    TextView firstNineAverage2;
    TextView scoringDartsAverage1;
    TextView scoringDartsAverage2;
    TextView checkoutPercentage1;
    TextView checkoutPercentage2;
    TextView checkouts1;
    TextView checkouts2;
    TextView highScore1;
    TextView highScore2;
    TextView highCheckout1;
    TextView highCheckout2;
    TextView averageCheckout1;
    TextView averageCheckout2;
    TextView matchAverage1;
    TextView matchAverage2;
    TextView setAverage1;
    TextView setAverage2;
    TextView legAverage1;
    TextView legAverage2;
    TextView previousLegAverage1;
    TextView previousLegAverage2;
    TextView bestLegAverage1;
    TextView bestLegAverage2;
    TextView worstLegAverage1;
    TextView worstLegAverage2;
    TextView numOuts50Value1;
    TextView numOuts50Value2;
    TextView numOuts100Value1;
    TextView numOuts100Value2;
    TextView number60Value1;
    TextView number60Value2;
    TextView number80Value1;
    TextView number80Value2;
    TextView number100Value1;
    TextView number100Value2;
    TextView number140Value1;
    TextView number140Value2;
    TextView number180Value1;
    TextView number180Value2;
    TextView dartsWin9Value1;
    TextView dartsWin9Value2;
    TextView dartsWin10Value1;
    TextView dartsWin10Value2;
    TextView dartsWin13Value1;
    TextView dartsWin13Value2;
    TextView dartsWin16Value1;
    TextView dartsWin16Value2;
    TextView dartsWin19Value1;
    TextView dartsWin19Value2;
    TextView dartsWin22Value1;
    TextView dartsWin22Value2;
    TextView dartsWin25Value1;
    TextView dartsWin25Value2;
    TextView dartsWin28Value1;
    TextView dartsWin28Value2;
    TextView dartsWin31Value1;
    TextView dartsWin31Value2;
    TextView breaks1;
    TextView breaks2;
    TextView totalThrows1;
    TextView totalThrows2;
    TextView averageLegWonLength1;
    TextView averageLegWonLength2;
    TextView bestLeg1;
    TextView bestLeg2;
    TextView statisticTitle;
    TextView numSetsTitle;
    TextView handicapTitle;
    TextView setsTitle;
    TextView setAverage1Title;
    TextView breaksTitle;
    TextView number60Title1;
    TextView number80Title1;
    TextView number100Title1;
    TextView number140Title1;
    TextView number180Title1;

    LinearLayout checkoutPercentageLayout;
    LinearLayout checkoutsLayout;
    LinearLayout numSetsAndLegs2Layout;

    TextView legsWonTotal1;
    TextView legsWonTotal2;

    TextView legStartIndicator1;
    TextView legStartIndicator2;

    TextView loginWelcome;
    Button logoutButton;

    /**
     * Formats the controller's match id into the dartsassist_match_link string and hands the
     * parsed URI to an ACTION_VIEW intent, so any app that can view it opens the match page. An
     * empty id launches nothing and shows a short toast instead.
     */
    private void openMatchLink() {

        if (!matchController.getMatchId().equals("")) {

            String firebaseMatchIdURL = getString(R.string.dartsassist_match_link, matchController.getMatchId());

            Intent playMatchLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(firebaseMatchIdURL));

            startActivity(playMatchLinkIntent);
        } else {
            Toast.makeText(this, "Something went wrong while saving your match", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Delegates straight to the controller. saveMatchWithFeedback is its only caller and supplies
     * all the UI reaction and exception handling.
     */
    private void saveMatch() {

        matchController.saveMatch();
    }

    /**
     * Once the save returns without throwing, the share tab's open-link view becomes visible and
     * its title switches to the saved text. The first save in this activity shows the extended
     * message for 8000 ms, and later saves show the short message. Any exception from the save is
     * caught and shown as a long toast with its message, and the share tab is left as it was.
     */
    private void saveMatchWithFeedback() {

        try {

            saveMatch();

            firebaseOpenLink.setVisibility(View.VISIBLE);

            firebaseTitle.setText(getString(R.string.match_saved));

            if (firstSaveFlag) {
                showSnackbar(
                        getString(R.string.successfully_saved_extra),
                        8000);
                firstSaveFlag = false;
            } else {
                showMessage(getString(R.string.successfully_saved));
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error while saving: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the current player's typed input into a submitted throw. The bust label is mapped to
     * "0" before parsing, so a bust counts as a zero visit. An empty or non-numeric entry makes
     * Integer.parseInt throw, and the catch then shows the score-empty message without submitting
     * anything. In both cases the input is cleared afterwards and the numpad is reset, so a
     * rejected entry does not stay on screen.
     */
    private void submitScore() {

        String enteredScore = matchController.getPlayers().get(matchController.getCurrentPlayerKey()).getInputText();

        try {
            // Any attempted Bust scores gets set to 0
            if (enteredScore.equals(getString(R.string.bust))) {
                enteredScore = "0";
            }

            int userInputScore = Integer.parseInt(enteredScore);
            int dartsUsed = activeNumpad.getDartsUsed();
            int doubleAttempts = activeNumpad.getDoubleAttempts();

            matchController.submitThrow(userInputScore, dartsUsed, doubleAttempts, true);

        } catch (Exception e) {
            showMessage(getString(R.string.score_empty));
        }

        // The player lookup is repeated after submitThrow. If the controller changed the current
        // player, the clear and the remaining-score read below apply to the new current player.
        matchController.getPlayers().get(matchController.getCurrentPlayerKey()).clearInput();

        int remaining = matchController.getPlayers().get(matchController.getCurrentPlayerKey()).getRemaining();

        // Starts a fresh three-dart visit on the numpad against the remaining score, then replaces
        // the double-attempt count that was just submitted with -1 before the next visit.
        activeNumpad.recordVisit(3, remaining);
        activeNumpad.setDoubleAttempts(-1);
    }

    /**
     * Switches the statistic thresholds between the 171 and 180 sets. The chosen button gets the
     * 0xCC-alpha tint and the other the faint 0x22 tint, and the five titles change, e.g. 171
     * gives 51+, 71+, 91+, 131+ and 171+. Any value other than 171 takes the 180 branch. With
     * changeStatsValue true, the value also goes to the controller and is committed synchronously
     * to pref_stathighscore. loadMatchSettings passes false because the controller does not exist
     * yet at that point and the value was just read from that preference.
     */
    private void setStatHighScore(int statScore, boolean changeStatsValue) {

        statHighScore = statScore;

        if (statScore == 171) {
            score171Button.setBackgroundColor(0xCC00AEEF);
            score180Button.setBackgroundColor(0x2200AEEF);

            number60Title1.setText("51+");
            number80Title1.setText("71+");
            number100Title1.setText("91+");
            number140Title1.setText("131+");
            number180Title1.setText("171+");

        } else {
            score171Button.setBackgroundColor(0x2200AEEF);
            score180Button.setBackgroundColor(0xCC00AEEF);

            number60Title1.setText("60+");
            number80Title1.setText("80+");
            number100Title1.setText("100+");
            number140Title1.setText("140+");
            number180Title1.setText("180s");

        }

        if (changeStatsValue) {
            matchController.setStatHighScore(statHighScore);

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putInt("pref_stathighscore", statHighScore);
            editor.commit();
        }
    }

    /**
     * Derives the adaptive banner width in dp by dividing the display's pixel width by its density
     * and truncating. For example, 1080 pixels at density 2.75 gives 392.7, so 392 is passed to
     * the anchored adaptive size call.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Logs the banner event, then hides the ad container and returns if either the no-ads or the
     * ad-free timestamp is still in the future. Otherwise it shows the container, adds a new
     * AdView, sets the unit id and the adaptive size, and requests an ad. Each call adds one more
     * AdView to the container.
     */
    private void loadBannerAd() {

        EventLogger.logEvent("banner_type");

        FrameLayout adContainerView = findViewById(R.id.ad_view_container);

        long currentTimestamp = Calendar.getInstance().getTimeInMillis();

        if (noAdsUntilMillis > currentTimestamp || adFreeUntilMillis > currentTimestamp) {
            adContainerView.setVisibility(View.GONE);
            return;
        }

        adContainerView.setVisibility(View.VISIBLE);

        AdView adView = new AdView(this);
        adContainerView.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Setting Ad Unit ID
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Required: Setting Ad Size
        adView.setAdSize(createAdSize());
        // Loading Ad
        adView.loadAd(adRequest);
    }

    /**
     * Looks up every view of the match_tabbed layout and attaches the tab, stat-threshold,
     * open-link and undo listeners. It must run before setupNumpad and loadMatchSettings, which
     * read these fields. It ends by selecting the score tab, so the tab highlights agree with the
     * layout visibilities set here.
     */
    private void bindViews() {
        scoreTab = findViewById(R.id.btnScore);
        scoreTab.setOnClickListener(this::onScoreTabClick);
        statsTab = findViewById(R.id.btnStats);
        statsTab.setOnClickListener(this::onStatsTabClick);
        shareTab = findViewById(R.id.btnShare);
        shareTab.setOnClickListener(this::onShareTabClick);
        score171Button = findViewById(R.id.tvChangeStatScore171);
        score171Button.setOnClickListener(this::onStat171Click);
        score180Button = findViewById(R.id.tvChangeStatScore180);
        score180Button.setOnClickListener(this::onStat180Click);
        firebaseTitle = findViewById(R.id.tvFirebaseTitle);
        firebaseOpenLink = findViewById(R.id.tvFirebaseOpenLink);
        firebaseOpenLink.setOnClickListener(this::onOpenLinkClick);
        scoreLayout = findViewById(R.id.llScore);
        statsLayout = findViewById(R.id.llStats);
        shareLayout = findViewById(R.id.llShare);
        scoreLayout.setVisibility(View.VISIBLE);
        statsLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        lastScore = findViewById(R.id.tvLastScore);
        statisticTitle = findViewById(R.id.tvStatisticTitle);
        player1AreaLayout = findViewById(R.id.llPlayer1Area);
        player2AreaLayout = findViewById(R.id.llPlayer2Area);
        scoreInfo1Layout = findViewById(R.id.llScoreInfo1);
        scoreInfo2Layout = findViewById(R.id.llScoreInfo2);
        dartsWinLayout = findViewById(R.id.llDartsWin);
        playerName1 = findViewById(R.id.tvPlayerName1);
        playerName2 = findViewById(R.id.tvPlayerName2);
        currentScore1 = findViewById(R.id.tvCurrentScore1);
        currentScore2 = findViewById(R.id.tvCurrentScore2);
        lastScore1 = findViewById(R.id.tvLastScore1);
        lastScore2 = findViewById(R.id.tvLastScore2);
        undoImage1 = findViewById(R.id.ivUndoScore1);
        // undoClickListener is a final field initialised when the activity object is constructed,
        // so it is already non-null here. Both undo images share it, and the undo that follows
        // does not depend on which image was tapped.
        undoImage1.setOnClickListener(undoClickListener);
        undoImage2 = findViewById(R.id.ivUndoScore2);
        undoImage2.setOnClickListener(undoClickListener);
        matchInfo1 = findViewById(R.id.tvMatchInfo1);
        matchInfo2 = findViewById(R.id.tvMatchInfo2);
        totalScore1 = findViewById(R.id.tvTotalScore1);
        totalScore2 = findViewById(R.id.tvTotalScore2);
        checkout1 = findViewById(R.id.tvCheckout1);
        checkout2 = findViewById(R.id.tvCheckout2);
        statsPlayerName1 = findViewById(R.id.tvStatsPlayerName1);
        statsPlayerName2 = findViewById(R.id.tvStatsPlayerName2);
        numSetsTitle = findViewById(R.id.tvNumSetsTitle);
        numSets1 = findViewById(R.id.tvNumSets1);
        numSets2 = findViewById(R.id.tvNumSets2);
        numLegs1 = findViewById(R.id.tvNumLegs1);
        numLegs2 = findViewById(R.id.tvNumLegs2);
        numSetsAndLegs2Layout = findViewById(R.id.llNumSetsAndLegs2);
        legStartIndicator1 = findViewById(R.id.tvLegStartIndicate1);
        legStartIndicator2 = findViewById(R.id.tvLegStartIndicate2);
        handicapTitle = findViewById(R.id.tvHandicapTitle);
        handicap1 = findViewById(R.id.tvHandicap1);
        handicap2 = findViewById(R.id.tvHandicap2);
        setsTitle = findViewById(R.id.tvSetsTitle);
        sets1 = findViewById(R.id.tvSets1);
        sets2 = findViewById(R.id.tvSets2);
        setAverage1Title = findViewById(R.id.tvSetAverage1Title);
        legs1 = findViewById(R.id.tvLegs1);
        legs2 = findViewById(R.id.tvLegs2);
        bestLegAverage1 = findViewById(R.id.tvBestLegAverage1);
        bestLegAverage2 = findViewById(R.id.tvBestLegAverage2);
        worstLegAverage1 = findViewById(R.id.tvWorstLegAverage1);
        worstLegAverage2 = findViewById(R.id.tvWorstLegAverage2);
        previousLegAverage1 = findViewById(R.id.tvPreviousLegAverage1);
        previousLegAverage2 = findViewById(R.id.tvPreviousLegAverage2);
        legAverage1 = findViewById(R.id.tvLegAverage1);
        legAverage2 = findViewById(R.id.tvLegAverage2);
        setAverage1 = findViewById(R.id.tvSetAverage1);
        setAverage2 = findViewById(R.id.tvSetAverage2);
        matchAverage1 = findViewById(R.id.tvMatchAverage1);
        matchAverage2 = findViewById(R.id.tvMatchAverage2);
        scoringDartsAverage1 = findViewById(R.id.tvScoringDartsAverage1);
        scoringDartsAverage2 = findViewById(R.id.tvScoringDartsAverage2);
        firstNineAverage1 = findViewById(R.id.tvFirstNineAverage1);
        firstNineAverage2 = findViewById(R.id.tvFirstNineAverage2);
        highScore1 = findViewById(R.id.tvHighScore1);
        highScore2 = findViewById(R.id.tvHighScore2);
        highCheckout1 = findViewById(R.id.tvHighCheckout1);
        highCheckout2 = findViewById(R.id.tvHighCheckout2);
        averageCheckout1 = findViewById(R.id.tvAverageCheckout1);
        averageCheckout2 = findViewById(R.id.tvAverageCheckout2);
        totalThrows1 = findViewById(R.id.tvTotalThrows1);
        totalThrows2 = findViewById(R.id.tvTotalThrows2);
        number60Title1 = findViewById(R.id.tvNumber60Title1);
        number60Value1 = findViewById(R.id.tvNumber60Value1);
        number60Value2 = findViewById(R.id.tvNumber60Value2);
        number80Title1 = findViewById(R.id.tvNumber80Title1);
        number80Value1 = findViewById(R.id.tvNumber80Value1);
        number80Value2 = findViewById(R.id.tvNumber80Value2);
        number100Title1 = findViewById(R.id.tvNumber100Title1);
        number100Value1 = findViewById(R.id.tvNumber100Value1);
        number100Value2 = findViewById(R.id.tvNumber100Value2);
        number140Title1 = findViewById(R.id.tvNumber140Title1);
        number140Value1 = findViewById(R.id.tvNumber140Value1);
        number140Value2 = findViewById(R.id.tvNumber140Value2);
        number180Title1 = findViewById(R.id.tvNumber180Title1);
        number180Value1 = findViewById(R.id.tvNumber180Value1);
        number180Value2 = findViewById(R.id.tvNumber180Value2);
        bestLeg1 = findViewById(R.id.tvBestLeg1);
        bestLeg2 = findViewById(R.id.tvBestLeg2);
        averageLegWonLength1 = findViewById(R.id.tvAverageLegWonLength1);
        averageLegWonLength2 = findViewById(R.id.tvAverageLegWonLength2);
        checkoutPercentageLayout = findViewById(R.id.llCheckoutPercentage);
        checkoutPercentage1 = findViewById(R.id.tvCheckoutPercentage1);
        checkoutPercentage2 = findViewById(R.id.tvCheckoutPercentage2);
        checkoutsLayout = findViewById(R.id.llCheckouts);
        checkouts1 = findViewById(R.id.tvCheckouts1);
        checkouts2 = findViewById(R.id.tvCheckouts2);
        legsWonTotal1 = findViewById(R.id.tvLegsWonTotal1);
        legsWonTotal2 = findViewById(R.id.tvLegsWonTotal2);
        numOuts50Value1 = findViewById(R.id.tvNumOuts50Value1);
        numOuts50Value2 = findViewById(R.id.tvNumOuts50Value2);
        numOuts100Value1 = findViewById(R.id.tvNumOuts100Value1);
        numOuts100Value2 = findViewById(R.id.tvNumOuts100Value2);
        breaksTitle = findViewById(R.id.tvBreaksTitle);
        breaks1 = findViewById(R.id.tvBreaks1);
        breaks2 = findViewById(R.id.tvBreaks2);
        dartsWin9Value1 = findViewById(R.id.tvDartsWin9Value1);
        dartsWin9Value2 = findViewById(R.id.tvDartsWin9Value2);
        dartsWin10Value1 = findViewById(R.id.tvDartsWin10Value1);
        dartsWin10Value2 = findViewById(R.id.tvDartsWin10Value2);
        dartsWin13Value1 = findViewById(R.id.tvDartsWin13Value1);
        dartsWin13Value2 = findViewById(R.id.tvDartsWin13Value2);
        dartsWin16Value1 = findViewById(R.id.tvDartsWin16Value1);
        dartsWin16Value2 = findViewById(R.id.tvDartsWin16Value2);
        dartsWin19Value1 = findViewById(R.id.tvDartsWin19Value1);
        dartsWin19Value2 = findViewById(R.id.tvDartsWin19Value2);
        dartsWin22Value1 = findViewById(R.id.tvDartsWin22Value1);
        dartsWin22Value2 = findViewById(R.id.tvDartsWin22Value2);
        dartsWin25Value1 = findViewById(R.id.tvDartsWin25Value1);
        dartsWin25Value2 = findViewById(R.id.tvDartsWin25Value2);
        dartsWin28Value1 = findViewById(R.id.tvDartsWin28Value1);
        dartsWin28Value2 = findViewById(R.id.tvDartsWin28Value2);
        dartsWin31Value1 = findViewById(R.id.tvDartsWin31Value1);
        dartsWin31Value2 = findViewById(R.id.tvDartsWin31Value2);
        loginWelcome = findViewById(R.id.tvLoginWelcome);
        logoutButton = findViewById(R.id.btnLogout);

        tabSwitch(scoreTab);
    }

    /**
     * Reads the login flag and full name from the private "settings" preferences. When logged in,
     * it sets the welcome text and the logout label; otherwise the layout's own texts stay. It
     * writes this class's private loggedIn field, which is separate from the base-class field that
     * showExitDialog reads through super.
     */
    private void loginState() {

        SharedPreferences settingsPreferences = getSharedPreferences("settings", MODE_PRIVATE);

        loggedIn = settingsPreferences.getBoolean("login_status", false);
        userFullName = settingsPreferences.getString("login_fullname", "");

        if (loggedIn){
            loginWelcome.setText("Welcome " + userFullName);
            logoutButton.setText("Logout");
        }
    }

    /**
     * Builds the whole match from the default shared preferences. It depends on bindViews for the
     * view fields, on setupNumpad for both numpad views and numpad2020Active, and on onCreate
     * having set firebaseAuth. It then picks the visible numpad, reads the match options, creates
     * the controller and the players, trims the layout to the chosen mode, refreshes the display
     * and logs the match start.
     */
    private void loadMatchSettings() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        // pref_numpad is read again here. setupNumpad used the same preference through
        // loadNumpadPreferences, so the numpad made visible here is the one whose buttons received
        // listeners.
        numpadType = defaultSharedPreferences.getInt("pref_numpad", 0);
        if (numpadType == 1) {
            // The double-attempts explanation appears only once. The flag is committed as false
            // right after the dialog is shown, so later matches skip it however this dialog is
            // closed.
            boolean firstTimeDoubleAttempts = defaultSharedPreferences.getBoolean("pref_firsttimedoubleattempts", true);

            if (firstTimeDoubleAttempts) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(getString(R.string.first_time_double_attempts));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

                editor.putBoolean("pref_firsttimedoubleattempts", false);
                editor.commit();

            }
            // Exactly one numpad ends up visible and brought to the front in either branch, and
            // that same view becomes activeNumpad.
            numpadClassic.setVisibility(View.GONE);
            numpad2020.setVisibility(View.VISIBLE);
            numpad2020.bringToFront();
            activeNumpad = numpad2020;

        } else {
            numpadClassic.setVisibility(View.VISIBLE);
            numpad2020.setVisibility(View.GONE);
            numpadClassic.bringToFront();
            activeNumpad = numpadClassic;
        }

        screenOrientation = defaultSharedPreferences.getInt("pref_screenpref", 1);

        statHighScore = defaultSharedPreferences.getInt("pref_stathighscore", 180);
        setStatHighScore(statHighScore, false);

        noAdsUntilMillis = defaultSharedPreferences.getLong("pref_noadsuntiltimestamp", -1);
        adFreeUntilMillis = defaultSharedPreferences.getLong("pref_sku_oneyearadfree", -1);

        numPlayers = defaultSharedPreferences.getInt("pref_numplayers", 2);
        boolean isSinglePlayer = numPlayers == 1;
        // pref_startscore and pref_numtowinmatch are stored as strings and parsed here. A
        // non-numeric value throws NumberFormatException, which propagates out of onCreate.
        startScore = Integer.parseInt(defaultSharedPreferences.getString("pref_startscore", "501"));
        statisticTitle.setText(Integer.toString(startScore));

        String matchTypePrefText = defaultSharedPreferences.getString("pref_matchtype", "leg");

        // Only the exact text "set" selects sets. Any other value, including the default "leg",
        // plays legs.
        matchMode = matchTypePrefText.equals("set") ? MatchUnit.SETS : MatchUnit.LEGS;
        numToWinMatch = Integer.parseInt(defaultSharedPreferences.getString("pref_numtowinmatch", "3"));
        legsPerSet = defaultSharedPreferences.getInt("pref_legsperset", 3);
        checkoutType = defaultSharedPreferences.getInt("pref_checkout", 2);

        player1Name = defaultSharedPreferences.getString("pref_player1", "");
        player1Id = defaultSharedPreferences.getString("pref_player1id", "");
        long player1BotId = defaultSharedPreferences.getLong("pref_bot1id", -1);
        int player1Handicap = defaultSharedPreferences.getInt("pref_handicap1", 0);

        player2Name = defaultSharedPreferences.getString("pref_player2", "");
        player2Id = defaultSharedPreferences.getString("pref_player2id", "");
        long player2BotId = defaultSharedPreferences.getLong("pref_bot2id", -1);
        int player2Handicap = defaultSharedPreferences.getInt("pref_handicap2", 0);

        if (TextUtils.isEmpty(player1Name)) {
            player1Name = getString(R.string.default_p1);
        }

        if (TextUtils.isEmpty(player2Name)) {
            player2Name = getString(R.string.default_p2);
        }

        // Option 2 means first-to and option 3 means best-of, each with matchLength appended to
        // the header. Option 3 with length 5, for example, gives the best-of text followed by "
        // 5". Any other option, including the default 1, is unlimited and uses the app name as the
        // title.
        int matchLengthTypeOption = defaultSharedPreferences.getInt("pref_matchlengthtype", 1);
        matchLength = defaultSharedPreferences.getInt("pref_matchlength", 3);
        String matchInfoHeaderString;

        if (matchLengthTypeOption == 2) {
            matchLengthType = LimitType.FIRSTTO;
            matchInfoHeaderString = getString(R.string.firstto) + " " + matchLength;
        } else if (matchLengthTypeOption == 3) {
            matchLengthType = LimitType.BESTOF;
            matchInfoHeaderString = getString(R.string.bestof) + " " + matchLength;
        } else {
            matchLengthType = LimitType.UNLIMITED;
            matchInfoHeaderString = getString(R.string.app_name);
        }

        // Defaults are 0 for the first setting and 1 for the second; the checks below fall back to
        // exactly these values.
        int prefSetting1 = defaultSharedPreferences.getInt("pref_prefsetting1", 0);
        int prefSetting2 = defaultSharedPreferences.getInt("pref_prefsetting2", 1);


        long currentTimestamp = Calendar.getInstance().getTimeInMillis();
        // adsEnabled ends up true only while the ad-free timestamp is in the future, and the
        // stored default of -1 always counts as expired.
        adsEnabled = true;

        // Without an active ad-free period the stat settings fall back to their defaults
        if (adFreeUntilMillis <= currentTimestamp) {
            adsEnabled = false;
            prefSetting1 = 0;
            prefSetting2 = 1;
        }

        // Options 4 and 5 are accepted only with the 2020 numpad. With the classic numpad they
        // revert to 0 for the first setting and 1 for the second.
        if ((prefSetting1 == 4 || prefSetting1 == 5) && !numpad2020Active) {
            prefSetting1 = 0;
        }

        if ((prefSetting2 == 4 || prefSetting2 == 5) && !numpad2020Active) {
            prefSetting2 = 1;
        }

        // Relies on onCreate having installed the toolbar as the support action bar before this
        // method runs.
        getSupportActionBar().setTitle(matchInfoHeaderString);

        String firebaseUserId;

        // Falls back to an empty id when firebaseAuth.getCurrentUser() returns null.
        if (firebaseAuth.getCurrentUser() != null) {
            firebaseUserId = firebaseAuth.getCurrentUser().getUid();
        } else {
            firebaseUserId = "";
        }

        // Created after the numpad choice and before any Player, because its constructor takes
        // activeNumpad and numpad2020Active and the players are added to it below.
        matchController = new MatchController(
                firebaseUserId,
                autosaveEnabled,
                activeNumpad,
                dartBotSpeed,
                lastScore,
                startScore,
                matchMode,
                matchLengthType,
                matchLength,
                legsPerSet,
                checkoutType,
                numpad2020Active,
                this,
                this,
                matchRef, matchSearchRef, userMatchRef, playerStatsRef,
                userRef);

        // Player 1 is bound to the views ending in 1. Apart from those views, the name, id, bot id
        // and handicap, the only argument that differs between the two players is the boolean just
        // before the prefSetting pair: false here and true for player 2.
        Player player1 = new Player(

                this,
                matchMode,
                player1Name,
                player1Id,
                startScore,
                isSinglePlayer,
                player1BotId,
                player1Handicap,
                statHighScore,
                scoreInfo1Layout,
                playerName1,
                legStartIndicator1,
                handicap1,
                numSets1,
                numLegs1,
                currentScore1,
                lastScore1,
                undoImage1,
                statsPlayerName1,
                sets1,
                legs1,
                matchInfo1,
                totalScore1,
                checkout1,
                null,
                bestLegAverage1,
                worstLegAverage1,
                previousLegAverage1,
                legAverage1,
                setAverage1,
                matchAverage1,
                scoringDartsAverage1,
                firstNineAverage1,
                highScore1,
                highCheckout1,
                averageCheckout1,
                totalThrows1,
                number60Value1,
                number80Value1,
                number100Value1,
                number140Value1,
                number180Value1,
                bestLeg1,
                averageLegWonLength1,
                checkoutPercentage1,
                checkouts1,
                legsWonTotal1,
                numOuts50Value1,
                numOuts100Value1,
                breaks1,
                dartsWin9Value1,
                dartsWin10Value1,
                dartsWin13Value1,
                dartsWin16Value1,
                dartsWin19Value1,
                dartsWin22Value1,
                dartsWin25Value1,
                dartsWin28Value1,
                dartsWin31Value1,
                false,
                prefSetting1,
                prefSetting2,
                numpad2020Active);

        // In leg mode, the set counters, set titles and set averages are hidden for both players.
        // The leg views stay.
        if (matchMode == MatchUnit.LEGS) {

            numSetsTitle.setVisibility(View.GONE);
            numSets1.setVisibility(View.GONE);
            numSets2.setVisibility(View.GONE);

            setsTitle.setVisibility(View.GONE);
            sets1.setVisibility(View.GONE);

            sets2.setVisibility(View.GONE);

            setAverage1Title.setVisibility(View.GONE);

            setAverage1.setVisibility(View.GONE);
            setAverage2.setVisibility(View.GONE);
        }

        // The checkout-percentage and checkout-count rows are shown only when the 2020 numpad is
        // active.
        if (numpad2020Active){
            checkoutPercentageLayout.setVisibility(View.VISIBLE);
            checkoutsLayout.setVisibility(View.VISIBLE);
        } else {
            checkoutPercentageLayout.setVisibility(View.GONE);
            checkoutsLayout.setVisibility(View.GONE);
        }

        // The darts-to-win table is shown only for 501 starts; any other start score hides the
        // whole table.
        if (startScore != 501){
            dartsWinLayout.setVisibility(View.GONE);
        }

        matchController.addPlayer(player1);

        // A second Player is created only for two or more players. Any count above 1 still creates
        // just one more player, bound to the views ending in 2.
        if (numPlayers > 1) {

            Player player2 = new Player(

                    this,
                    matchMode,
                    player2Name,
                    player2Id,
                    startScore,
                    isSinglePlayer,
                    player2BotId,
                    player2Handicap,
                    statHighScore,
                    scoreInfo2Layout,
                    playerName2,
                    legStartIndicator2,
                    handicap2,
                    numSets2,
                    numLegs2,
                    currentScore2,
                    lastScore2,
                    undoImage2,
                    statsPlayerName2,
                    sets2,
                    legs2,
                    matchInfo2,
                    totalScore2,
                    checkout2,
                    null,
                    bestLegAverage2,
                    worstLegAverage2,
                    previousLegAverage2,
                    legAverage2,
                    setAverage2,
                    matchAverage2,
                    scoringDartsAverage2,
                    firstNineAverage2,
                    highScore2,
                    highCheckout2,
                    averageCheckout2,
                    totalThrows2,
                    number60Value2,
                    number80Value2,
                    number100Value2,
                    number140Value2,
                    number180Value2,
                    bestLeg2,
                    averageLegWonLength2,
                    checkoutPercentage2,
                    checkouts2,
                    legsWonTotal2,
                    numOuts50Value2,
                    numOuts100Value2,
                    breaks2,
                    dartsWin9Value2,
                    dartsWin10Value2,
                    dartsWin13Value2,
                    dartsWin16Value2,
                    dartsWin19Value2,
                    dartsWin22Value2,
                    dartsWin25Value2,
                    dartsWin28Value2,
                    dartsWin31Value2,
                    true,
                    prefSetting1,
                    prefSetting2,
                    numpad2020Active);

            matchController.addPlayer(player2);
        } else {

            // The instanceof test is false if either field is null, so in that case the resize is
            // skipped and player 2's area is not hidden by this block.
            if (player1AreaLayout instanceof LinearLayout && player2AreaLayout instanceof LinearLayout) {
                // Width 0 with weight 9.4 lets player 1's area take its share of the row by weight
                // once player 2's area is gone.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 9.4f);
                player1AreaLayout.setLayoutParams(lp);
                player2AreaLayout.setVisibility(View.GONE);
            }

            // Hides each player-2 score and statistics view individually. The breaks title and
            // breaks1 are hidden as well, so the breaks row disappears completely in single-player
            // matches.
            playerName2.setVisibility(View.GONE);
            legStartIndicator2.setVisibility(View.GONE);
            currentScore2.setVisibility(View.GONE);
            lastScore2.setVisibility(View.GONE);
            undoImage2.setVisibility(View.GONE);
            scoreInfo2Layout.setVisibility(View.GONE);
            statsPlayerName2.setVisibility(View.GONE);

            numSets2.setVisibility(View.GONE);
            numLegs2.setVisibility(View.GONE);

            numSetsAndLegs2Layout.setVisibility(View.GONE);

            sets2.setVisibility(View.GONE);
            legs2.setVisibility(View.GONE);
            matchInfo2.setVisibility(View.GONE);
            totalScore2.setVisibility(View.GONE);
            checkout2.setVisibility(View.GONE);
            bestLegAverage2.setVisibility(View.GONE);
            worstLegAverage2.setVisibility(View.GONE);
            previousLegAverage2.setVisibility(View.GONE);
            legAverage2.setVisibility(View.GONE);
            setAverage2.setVisibility(View.GONE);
            matchAverage2.setVisibility(View.GONE);
            scoringDartsAverage2.setVisibility(View.GONE);
            firstNineAverage2.setVisibility(View.GONE);
            highScore2.setVisibility(View.GONE);
            averageCheckout2.setVisibility(View.GONE);
            highCheckout2.setVisibility(View.GONE);
            totalThrows2.setVisibility(View.GONE);
            number60Value2.setVisibility(View.GONE);
            number80Value2.setVisibility(View.GONE);
            number100Value2.setVisibility(View.GONE);
            number140Value2.setVisibility(View.GONE);
            number180Value2.setVisibility(View.GONE);
            bestLeg2.setVisibility(View.GONE);
            averageLegWonLength2.setVisibility(View.GONE);
            checkoutPercentage2.setVisibility(View.GONE);
            checkouts2.setVisibility(View.GONE);
            legsWonTotal2.setVisibility(View.GONE);
            numOuts50Value2.setVisibility(View.GONE);
            numOuts100Value2.setVisibility(View.GONE);

            breaksTitle.setVisibility(View.GONE);
            breaks1.setVisibility(View.GONE);
            breaks2.setVisibility(View.GONE);

            dartsWin9Value2.setVisibility(View.GONE);
            dartsWin10Value2.setVisibility(View.GONE);
            dartsWin13Value2.setVisibility(View.GONE);
            dartsWin16Value2.setVisibility(View.GONE);
            dartsWin19Value2.setVisibility(View.GONE);
            dartsWin22Value2.setVisibility(View.GONE);
            dartsWin25Value2.setVisibility(View.GONE);
            dartsWin28Value2.setVisibility(View.GONE);
            dartsWin31Value2.setVisibility(View.GONE);
        }

        // Must follow addPlayer, since the controller can only check the handicaps of players it
        // already holds. Without any handicap, the title and both values are hidden.
        if (!matchController.hasAnyHandicap()) {
            handicapTitle.setVisibility(View.GONE);
            handicap1.setVisibility(View.GONE);
            handicap2.setVisibility(View.GONE);
        }

        // The display is refreshed only after all players are added. The numpad is then primed for
        // a three-dart visit from the start score, and refreshNumpadState sets its leg state from
        // the current player.
        matchController.refresh();

        activeNumpad.recordVisit(3, startScore);
        refreshNumpadState();

        logMatchStart(
                "MatchTabbed",
                Integer.toString(numPlayers),
                Integer.toString(startScore),
                matchTypePrefText,
                Integer.toString(numToWinMatch),
                adsEnabled,
                numpad2020Active);
    }

    /**
     * Uses numpadType from loadNumpadPreferences, so it must run after that and after bindViews.
     * Digit, clear and OK buttons are looked up inside the chosen numpad only, so the other
     * numpad's buttons get no listeners. numberButtonPressed later identifies digits by comparing
     * against these fields.
     */
    private void setupNumpad() {
        numpadClassic = findViewById(R.id.numpadclassic);
        numpad2020 = findViewById(R.id.numpad2020);

        View numpadContainer = numpadClassic;
        numpad2020Active = false;

        if (numpadType == 1) {
            numpadContainer = numpad2020;
            numpad2020Active = true;
        }

        numberButton1 = numpadContainer.findViewById(R.id.btnNumber1);
        numberButton2 = numpadContainer.findViewById(R.id.btnNumber2);
        numberButton3 = numpadContainer.findViewById(R.id.btnNumber3);
        numberButton4 = numpadContainer.findViewById(R.id.btnNumber4);
        numberButton5 = numpadContainer.findViewById(R.id.btnNumber5);
        numberButton6 = numpadContainer.findViewById(R.id.btnNumber6);
        numberButton7 = numpadContainer.findViewById(R.id.btnNumber7);
        numberButton8 = numpadContainer.findViewById(R.id.btnNumber8);
        numberButton9 = numpadContainer.findViewById(R.id.btnNumber9);
        numberButton0 = numpadContainer.findViewById(R.id.btnNumber0);
        clearButton = numpadContainer.findViewById(R.id.btnClear);
        TextView okButton = numpadContainer.findViewById(R.id.btnOK);

        numberButton1.setOnClickListener(numberClickListener);
        numberButton2.setOnClickListener(numberClickListener);
        numberButton3.setOnClickListener(numberClickListener);
        numberButton4.setOnClickListener(numberClickListener);
        numberButton5.setOnClickListener(numberClickListener);
        numberButton6.setOnClickListener(numberClickListener);
        numberButton7.setOnClickListener(numberClickListener);
        numberButton8.setOnClickListener(numberClickListener);
        numberButton9.setOnClickListener(numberClickListener);
        numberButton0.setOnClickListener(numberClickListener);
        clearButton.setOnClickListener(clearClickListener);
        okButton.setOnClickListener(okClickListener);
    }

    /**
     * Must run before setupNumpad, which reads numpadType. dartBotSpeed defaults to 2 and is
     * passed to the controller in loadMatchSettings.
     */
    private void loadNumpadPreferences() {
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        numpadType = defaultSharedPreferences.getInt("pref_numpad", 0);
        dartBotSpeed = defaultSharedPreferences.getInt("pref_prefdartbotspeed", 2);
    }

    /**
     * These listeners are final fields initialised when the activity object is constructed, so
     * they already exist when bindViews and setupNumpad attach them during onCreate.
     */
    private final View.OnClickListener okClickListener =
            view -> {
                onOkClick(view);
            };

    private final View.OnClickListener undoClickListener =
            view -> {
                onUndoClick(view);
            };

    /**
     * During a bot's turn, a digit press shows the bot-turn message and leaves the input
     * unchanged.
     */
    private final View.OnClickListener numberClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            //Disable numpad buttons functionality when bot is playing
            if (matchController.isCurrentPlayerBot()) {
                showBotTurnMessage();
            } else {
                numberButtonPressed(v);
            }
        }
    };

    /**
     * Only delegates; the bot-turn check is inside clearButtonPressed itself.
     */
    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            clearButtonPressed(v);
        }
    };

    /**
     * All three tab handlers pass the tapped view on, and tabSwitch recognises the tab by object
     * identity.
     */
    private void onScoreTabClick(View v) {
        tabSwitch(v);
    }

    private void onStatsTabClick(View v) {
        tabSwitch(v);
    }

    private void onShareTabClick(View v) {
        tabSwitch(v);
    }

    /**
     * Both stat buttons persist their choice, unlike the startup call in loadMatchSettings.
     */
    private void onStat171Click(View v) {
        setStatHighScore(171, true);
    }

    private void onStat180Click(View v) {
        setStatHighScore(180, true);
    }

    private void onOpenLinkClick(View v) {
        openMatchLink();
    }

    private void onUndoClick(View v) {
        undoButtonPressed(v);
    }

    private void onOkClick(View v) {
        handleOkPressed();
    }

    /**
     * Finishes the activity even when the save throws, because saveMatchWithFeedback catches the
     * exception and only shows a toast.
     */
    private void onSaveAndCloseConfirm(DialogInterface dialog, int which) {
        saveMatchWithFeedback();
        finish();
    }

    private void onCloseMatchConfirm(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * The undo dialog uses this one listener for both buttons, so only the positive button undoes.
     * refreshPlayers(false) then redraws the players after the throw is removed.
     */
    private void onUndoConfirm(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            matchController.undoThrow();
            matchController.refreshPlayers(false);
        }
    }

    /**
     * On a bot's turn, OK does not read the input; it calls refreshPlayers(true) instead. On a
     * human turn, the typed score is submitted.
     */
    public void handleOkPressed() {
        if (matchController.isCurrentPlayerBot()) {
            matchController.refreshPlayers(true);
        } else {
            submitScore();
        }
    }

    /**
     * Puts the numpad in one of two states. If a bot is playing or the current player has typed
     * something, it records true with 0. Only when a human's input is empty does it pass false
     * with that player's remaining score, so the numpad works from the live remaining value.
     */
    public void refreshNumpadState() {

        if (matchController.isCurrentPlayerBot() ||
                !matchController.getPlayers().get(matchController.getCurrentPlayerKey()).getInputText().equals("")) {

            activeNumpad.recordLeg(true, 0);
        } else {

            activeNumpad.recordLeg(false, matchController.getPlayers().get(matchController.getCurrentPlayerKey()).getRemaining());
        }
    }

    public void showBotTurnMessage() {
        showMessage(getString(R.string.bot_turn_now));
    }

    /**
     * Offers close and cancel in every case, and a save-and-close button only in some cases. Close
     * finishes without saving, and cancel only dismisses the dialog.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.stop_game_title));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(getString(R.string.stop_game_text));

        // super.loggedIn is the base-class field set through setLoggedIn in onCreate, not the
        // private loggedIn that loginState fills. A non-empty match id also enables the
        // save-and-close button.
        if (super.loggedIn || !matchController.getMatchId().equals("")) {
            builder.setPositiveButton(getString(R.string.save_and_close_matchadd),
                    (dialog, which) -> onSaveAndCloseConfirm(dialog, which));
        }

        builder.setNegativeButton(getString(R.string.close_match),
                (dialog, which) -> onCloseMatchConfirm(dialog, which));

        builder.setNeutralButton(getString(R.string.cancel), ((dialog, which) -> {
            dialog.cancel();
        }));

        builder.show();
    }

    /**
     * Adds the digit to the current player's input through appendDigit, which decides how digits
     * combine, and then updates the numpad state for the new input.
     */
    public void applyScoreNumber(int numberPressed) {

        matchController.getPlayers().get(matchController.getCurrentPlayerKey()).appendDigit(
                numberPressed);
        refreshNumpadState();
    }

    /**
     * During a bot's turn, the input is untouched and the bot-turn message is shown.
     * refreshNumpadState still runs in both branches, so the numpad always matches the current
     * input afterwards.
     */
    public void clearButtonPressed(View v) {

        //Disable numpad buttons functionality when bot is playing
        if (matchController.isCurrentPlayerBot()) {

            showBotTurnMessage();
        } else {

            // In its bust state the numpad's clear key enters a bust. Otherwise the numpad decides
            // whether clear removes one digit or the whole entry.
            if (activeNumpad.isBust()) {

                matchController.getPlayers().get(matchController.getCurrentPlayerKey()).showBust();
            } else if (activeNumpad.clearsSingleDigit()) {

                matchController.getPlayers().get(matchController.getCurrentPlayerKey()).removeLastDigit();
            } else {

                matchController.getPlayers().get(matchController.getCurrentPlayerKey()).clearInput();
            }
        }

        refreshNumpadState();
    }

    /**
     * Identifies the digit by comparing the clicked view against the bound button fields. A view
     * that matches none of them returns without changing the input, so -1 is never passed on.
     */
    public void numberButtonPressed(View view) {

        int pressedNumber = -1;

        if (view == numberButton1) {
            pressedNumber = 1;
        } else if (view == numberButton2) {
            pressedNumber = 2;
        } else if (view == numberButton3) {
            pressedNumber = 3;
        } else if (view == numberButton4) {
            pressedNumber = 4;
        } else if (view == numberButton5) {
            pressedNumber = 5;
        } else if (view == numberButton6) {
            pressedNumber = 6;
        } else if (view == numberButton7) {
            pressedNumber = 7;
        } else if (view == numberButton8) {
            pressedNumber = 8;
        } else if (view == numberButton9) {
            pressedNumber = 9;
        } else if (view == numberButton0) {
            pressedNumber = 0;
        } else {
            return;
        }

        applyScoreNumber(pressedNumber);


    }

    /**
     * Back first returns to the score tab from the stats or share tab, and only on the score tab
     * does it offer to leave the match.
     */
    @Override
    public void onBackPressed() {

        if (scoreLayout.getVisibility() != View.VISIBLE) {

            tabSwitch(scoreTab);
        } else {

            showExitDialog();
        }
    }

    /**
     * The call order matters: numpad preferences before setupNumpad, bindViews before anything
     * that touches views, setupNumpad before loadMatchSettings, and loadMatchSettings before the
     * orientation check, which reads screenOrientation from it. loadBannerAd needs the ad
     * timestamps that loadMatchSettings loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.match_tabbed);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MyApplication application = (MyApplication) getApplication();

        firebaseAuth = FirebaseAuth.getInstance();
        // The base-class login flag follows whether FirebaseAuth currently has a signed-in user.
        setLoggedIn(firebaseAuth.getCurrentUser() != null);

        loadNumpadPreferences();

        bindViews();

        setupNumpad();

        loadMatchSettings();
        loginState();


        loadBannerAd();

        if (screenOrientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * matchController is assigned only in loadMatchSettings, so the null check covers an activity
     * destroyed before that ran. Any bot dialog is hidden before the base class tears down.
     */
    @Override
    protected void onDestroy() {

        if (matchController != null) {
            matchController.hideBotDialog();
        }

        super.onDestroy();
    }

    /**
     * The home arrow opens the exit dialog instead of navigating up, so leaving the match always
     * goes through the save-or-close choice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                showExitDialog();
                return true;
            case R.id.menu_savegame:
                saveMatchWithFeedback();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * If the menu has no save item, findItem returns null, and the exception from setVisible is
     * caught and ignored.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
                menu.findItem(R.id.menu_savegame).setVisible(true);
        } catch (Exception e) {}
        return true;
    }

    /**
     * Only the base-class state goes into the bundle; no match progress is written here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Highlights the chosen tab with a translucent dark background and clears the other two. The
     * score and stats branches fall through to hide the share layout, while the share branch shows
     * its layout and returns early. A view matching none of the tabs reaches the else branch and
     * returns without changing anything.
     */
    public void tabSwitch(View v) {

        if (v == scoreTab) {
            scoreTab.setBackgroundColor(0x2D000000);
            statsTab.setBackgroundColor(0);
            shareTab.setBackgroundColor(0);

            scoreLayout.setVisibility(View.VISIBLE);
            statsLayout.setVisibility(View.GONE);

        } else if (v == statsTab) {
            scoreTab.setBackgroundColor(0);
            statsTab.setBackgroundColor(0x2D000000);
            shareTab.setBackgroundColor(0);

            scoreLayout.setVisibility(View.GONE);
            statsLayout.setVisibility(View.VISIBLE);

        } else {
            if (v == shareTab) {
                scoreTab.setBackgroundColor(0);
                statsTab.setBackgroundColor(0);
                shareTab.setBackgroundColor(0x2D000000);

                scoreLayout.setVisibility(View.GONE);
                statsLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.VISIBLE);
            }

            return;
        }

        shareLayout.setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation before any undo. Both buttons share one listener, and onUndoConfirm
     * acts only on the positive button.
     */
    public void undoButtonPressed(View v) {

        DialogInterface.OnClickListener dialogClickListener =
                (dialog, which) -> onUndoConfirm(dialog, which);

        AlertDialog.Builder undoAlertBox = new AlertDialog.Builder(this)
                .setMessage(this.getString(R.string.undo_are_you_sure))
                .setPositiveButton(this.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(this.getString(R.string.no), dialogClickListener);

        undoAlertBox.show();
    }
}
