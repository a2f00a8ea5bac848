/*
 * Runs one darts match screen for one to four players. onCreate reads preferences, binds the
 * layout's views, picks one of two numpads, then builds a MatchController and one Player per seat
 * from stored settings, handing each Player its own column of stat views. Typed digits collect in
 * currentScore until OK hands them to the controller; refreshScoreboard then redraws the current
 * player's panel and resets the numpad's per-visit state. The shared field numpad always points at
 * the visible numpad, and updateNumpadState tells it whether a human is due to type. Tabs switch
 * between score, stats and share panels, and dialogs guard undo, exit and save.
 */
package com.dorravia.dartsscoreboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.gms.ads.BaseAdView;
import com.google.firebase.auth.FirebaseAuth;

import app.scoreboard.AuthBaseActivity;
import app.scoreboard.CheckoutHints;

import java.text.DecimalFormat;
import java.util.Calendar;

import app.darts.match.LimitType;
import app.darts.match.MatchController;
import app.darts.match.MatchUnit;
import match.Player;
import app.darts.match.StatsSink;

public class MatchMulti extends AuthBaseActivity {

	/**
	 * Built once in setupMatch and null before it, so any handler or method reached earlier than
	 * that would fail on it.
	 */
	private MatchController match;
	/**
	 * True only when numpadType is 1; set in setupNumpad and then passed to the controller and
	 * every Player, and it decides whether the checkout rows are shown.
	 */
	private boolean useNumpad2020;
	private CheckoutHints checkoutHints;
	private FirebaseAuth firebaseAuth;
	/**
	 * Holds whichever of numpadClassic or numpad2020 is visible; submitScore reads darts used and
	 * double attempts from it, and refreshScoreboard and updateNumpadState write turn state into
	 * it.
	 */
	StatsSink numpad;
	TextView handicap1;
	TextView handicap2;
	TextView handicap3;
	TextView handicap4;
	TextView scoreTabButton;
	TextView statsTabButton;
	TextView shareTabButton;
	TextView changeStatScore171;
	TextView changeStatScore180;
	LinearLayout scoreLayout;
	LinearLayout statsLayout;
	LinearLayout shareLayout;
	TextView statisticTitle;
	TextView playerName;
	TextView totalScore;
	TextView matchInfo;
	TextView checkoutSuggestion;
	TextView lastScore;
	TextView dummyPlayerInfo;
	LinearLayout dartsWinLayout;
	TextView playerName1;
	TextView playerName2;
	TextView playerName3;
	TextView playerName4;
	TextView handicapTitle;
	TextView firebaseTitle;
	TextView firebaseOpenLink;
	TextView numSetsTitle;
	TextView setsTitle;
	TextView statsPreviousButton;
	TextView statsNextButton;
	TextView statsPlayerName1;
	TextView statsPlayerName2;
	TextView statsPlayerName3;
	TextView statsPlayerName4;
	TextView numSets1;
	TextView numSets2;
	TextView numSets3;
	TextView numSets4;
	TextView sets1;
	TextView sets2;
	TextView sets3;
	TextView sets4;
	TextView numLegs1;
	TextView numLegs2;
	TextView numLegs3;
	TextView numLegs4;
	TextView legs1;
	TextView legs2;
	TextView legs3;
	TextView legs4;
	TextView setAverage1Title;
	TextView totalScore1;
	TextView totalScore2;
	TextView totalScore3;
	TextView totalScore4;
	TextView bestLegAverage1;
	TextView bestLegAverage2;
	TextView bestLegAverage3;
	TextView bestLegAverage4;
	TextView worstLegAverage1;
	TextView worstLegAverage2;
	TextView worstLegAverage3;
	TextView worstLegAverage4;
	TextView previousLegAverage1;
	TextView previousLegAverage2;
	TextView previousLegAverage3;
	TextView previousLegAverage4;
	TextView legAverage1;
	TextView legAverage2;
	TextView legAverage3;
	TextView legAverage4;
	TextView setAverage1;
	TextView setAverage2;
	TextView setAverage3;
	TextView setAverage4;
	TextView matchAverage1;
	TextView matchAverage2;
	TextView matchAverage3;
	TextView matchAverage4;
	TextView scoringDartsAverage1;
	TextView scoringDartsAverage2;
	TextView scoringDartsAverage3;
	TextView scoringDartsAverage4;
	TextView firstNineAverage1;
	TextView firstNineAverage2;
	TextView firstNineAverage3;
	TextView firstNineAverage4;
	TextView highScore1;
	TextView highScore2;
	TextView highScore3;
	TextView highScore4;
	TextView highCheckout1;
	TextView highCheckout2;
	TextView highCheckout3;
	TextView highCheckout4;
	TextView averageCheckout1;
	TextView averageCheckout2;
	TextView averageCheckout3;
	TextView averageCheckout4;
	TextView bestLeg1;
	TextView bestLeg2;
	TextView bestLeg3;
	TextView bestLeg4;
	TextView averageLegWonLength1;
	TextView averageLegWonLength2;
	TextView averageLegWonLength3;
	TextView averageLegWonLength4;
	LinearLayout checkoutPercentageLayout;
	TextView checkoutPercentage1;
	TextView checkoutPercentage2;
	TextView checkoutPercentage3;
	TextView checkoutPercentage4;
	LinearLayout checkoutsLayout;
	TextView checkouts1;
	TextView checkouts2;
	TextView checkouts3;
	TextView checkouts4;
	TextView legsWonTotal1;
	TextView legsWonTotal2;
	TextView legsWonTotal3;
	TextView legsWonTotal4;
	TextView numOuts50Value1;
	TextView numOuts50Value2;
	TextView numOuts50Value3;
	TextView numOuts50Value4;
	TextView numOuts100Value1;
	TextView numOuts100Value2;
	TextView numOuts100Value3;
	TextView numOuts100Value4;
	TextView breaksTitle;
	TextView breaks1;
	TextView breaks2;
	TextView breaks3;
	TextView breaks4;
	TextView totalThrows1;
	TextView totalThrows2;
	TextView totalThrows3;
	TextView totalThrows4;
	TextView number60Title1;
	TextView number60Value1;
	TextView number60Value2;
	TextView number60Value3;
	TextView number60Value4;
	TextView number80Title1;
	TextView number80Value1;
	TextView number80Value2;
	TextView number80Value3;
	TextView number80Value4;
	TextView number100Title1;
	TextView number100Value1;
	TextView number100Value2;
	TextView number100Value3;
	TextView number100Value4;
	TextView number140Title1;
	TextView number140Value1;
	TextView number140Value2;
	TextView number140Value3;
	TextView number140Value4;
	TextView number180Title1;
	TextView number180Value1;
	TextView number180Value2;
	TextView number180Value3;
	TextView number180Value4;
	TextView dartsWin9Value1;
	TextView dartsWin9Value2;
	TextView dartsWin9Value3;
	TextView dartsWin9Value4;
	TextView dartsWin10Value1;
	TextView dartsWin10Value2;
	TextView dartsWin10Value3;
	TextView dartsWin10Value4;
	TextView dartsWin13Value1;
	TextView dartsWin13Value2;
	TextView dartsWin13Value3;
	TextView dartsWin13Value4;
	TextView dartsWin16Value1;
	TextView dartsWin16Value2;
	TextView dartsWin16Value3;
	TextView dartsWin16Value4;
	TextView dartsWin19Value1;
	TextView dartsWin19Value2;
	TextView dartsWin19Value3;
	TextView dartsWin19Value4;
	TextView dartsWin22Value1;
	TextView dartsWin22Value2;
	TextView dartsWin22Value3;
	TextView dartsWin22Value4;
	TextView dartsWin25Value1;
	TextView dartsWin25Value2;
	TextView dartsWin25Value3;
	TextView dartsWin25Value4;
	TextView dartsWin28Value1;
	TextView dartsWin28Value2;
	TextView dartsWin28Value3;
	TextView dartsWin28Value4;
	TextView dartsWin31Value1;
	TextView dartsWin31Value2;
	TextView dartsWin31Value3;
	TextView dartsWin31Value4;
	TextView currentScore;
	ImageView undoScoreButton;
	LinearLayout scoreInfo1;
	LinearLayout scoreInfo2;
	LinearLayout scoreInfo3;
	LinearLayout scoreInfo4;
	Button number1Button;
	Button number2Button;
	Button number3Button;
	Button number4Button;
	Button number5Button;
	Button number6Button;
	Button number7Button;
	Button number8Button;
	Button number9Button;
	Button number0Button;
	Button clearButton;
	Numpad numpadClassic;
	Numpad2020 numpad2020;

	int startScore;
	int playerCount;
	int matchLength;
	int botSpeed;
	int numToWinMatch;
	int legsPerSet;
	MatchUnit matchType;
	LimitType matchLengthType;
	int checkoutRule;
	int numpadType;
	String player1Name, player1Id;
	String player2Name, player2Id;
	String player3Name, player3Id;
	String player4Name, player4Id;
	int screenOrientation;
	/**
	 * Decides whether a successful save shows the longer snackbar (first save) or the short
	 * message (every later save).
	 */
	private boolean firstSaveFlag = true;
	private final View.OnClickListener okClickListener = this::okButtonPressed;
	private final View.OnClickListener undoClickListener = this::undoButtonPressed;
	private final View.OnClickListener numberClickListener = new View.OnClickListener() {
		// While isCurrentPlayerBot() is true, digits are refused with the bot-turn message.
		@Override
		public void onClick(View v) {
			if (match.isCurrentPlayerBot()) {
				showBotTurnMessage();
			} else {
				numberButtonPressed(v);
			}
		}
	};
	private final View.OnClickListener clearClickListener = this::clearButtonPressed;
	private final View.OnClickListener statsClickListener = this::statsButtonPressed;
	/**
	 * Either 171 or 180 when set from the two stat buttons; any other stored value is drawn with
	 * the 180 labels.
	 */
	private int statHighscore;
	/**
	 * Set by loadPreferences from stored timestamps; it both hides the ad banner and lets the
	 * stored display settings prefSetting1 and prefSetting2 take effect.
	 */
	private boolean noAds;

	/**
	 * Reads the typed score, hands it with the numpad's dart and double counts to the controller,
	 * then clears the field and redraws, whether or not the submit worked.
	 */
	private void submitScore() {
		String userinput = currentScore.getText().toString();
		int score;
		// invalid if user pressed ok when score empty
		try {
			// The clear button can fill the field with the bust text; it counts as a score of 0 so
			// a bust visit is still recorded.
			if (userinput.equals(getString(R.string.bust))) {
				userinput = "0";
			}
			// An empty field makes parseInt throw, which lands in the catch below and shows the
			// empty-score message instead of submitting.
			score = Integer.parseInt(userinput);
			int numThrows = numpad.getDartsUsed();
			int doublesAttempts = numpad.getDoubleAttempts();
			match.submitThrow(score, numThrows, doublesAttempts, true);
		} catch (Exception e) {
			showMessage(getString(R.string.score_empty));
		}
		// Runs after both the success and the failure path, so a rejected entry is cleared as
		// well.
		currentScore.setText("");
		refreshScoreboard();
	}

	/**
	 * Switches the five score-band labels and the two toggle backgrounds between the 171 and 180
	 * schemes; only 171 picks the first scheme. updatePrefs must be false until match exists,
	 * because that branch calls match.setStatHighScore.
	 */
	private void setStatHighscore(int highscore, boolean updatePrefs) {
		statHighscore = highscore;
		if (statHighscore == 171) {
			changeStatScore171.setBackgroundColor(0xCC00AEEF);
			changeStatScore180.setBackgroundColor(0x2200AEEF);
			number60Title1.setText(R.string.fiftyoneplus);
			number80Title1.setText(R.string.seventyoneplus);
			number100Title1.setText(R.string.ninetyoneplus);
			number140Title1.setText(R.string.onethirtyoneplus);
			number180Title1.setText(R.string.oneseventyoneplus);
		} else {
			changeStatScore171.setBackgroundColor(0x2200AEEF);
			changeStatScore180.setBackgroundColor(0xCC00AEEF);
			number60Title1.setText(R.string.sixtyplus);
			number80Title1.setText(R.string.eightyplus);
			number100Title1.setText(R.string.hundredplus);
			number140Title1.setText(R.string.onefourtyplus);
			number180Title1.setText(R.string.oneeighty);
		}
		// From the toggle buttons the choice is pushed to the controller and stored under
		// pref_stathighscore so the next match starts with it.
		if (updatePrefs) {
			match.setStatHighScore(statHighscore);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putInt("pref_stathighscore", statHighscore);
			editor.apply();
		}
	}

	/**
	 * Returns an anchored adaptive banner size for the current orientation, sized to the full
	 * display width in density-independent pixels.
	 */
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts pixels to dp and truncates; for example 1080 px at density 2.75 gives 392.7,
		// cast to 392.
		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Creates a banner inside the ad container unless noAds is set, in which case the container is
	 * hidden; each call adds one more AdView, so it is called once, from onCreate.
	 */
	private void loadAdBanner() {
		EventLogger.logEvent("banner_type");
		FrameLayout view = findViewById(R.id.ad_view_container);
		if (noAds) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			BaseAdView mAdView = new AdView(this);
			view.addView(mAdView);
			AdRequest adRequest = new AdRequest.Builder().build();

			mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			mAdView.setAdSize(getAdSize());
			mAdView.loadAd(adRequest);
		}
	}

	/**
	 * Looks up every view of the match_multi layout and wires the tab, stat-toggle, share-link,
	 * undo and stats paging listeners. Must run after setContentView and before setupMatch, which
	 * uses these fields.
	 */
	private void bindViews() {
		scoreTabButton = findViewById(R.id.btnScore);
		scoreTabButton.setOnClickListener(this::tabSwitch);
		statsTabButton = findViewById(R.id.btnStats);
		statsTabButton.setOnClickListener(this::tabSwitch);
		shareTabButton = findViewById(R.id.btnShare);
		shareTabButton.setOnClickListener(this::onShareClicked);
		changeStatScore171 = findViewById(R.id.tvChangeStatScore171);
		changeStatScore171.setOnClickListener(this::onStat171Clicked);
		changeStatScore180 = findViewById(R.id.tvChangeStatScore180);
		changeStatScore180.setOnClickListener(this::onStat180Clicked);
		firebaseTitle = findViewById(R.id.tvFirebaseTitle);
		firebaseOpenLink = findViewById(R.id.tvFirebaseOpenLink);
		firebaseOpenLink.setOnClickListener(this::onFirebaseLinkClicked);
		scoreLayout = findViewById(R.id.llScore);
		statsLayout = findViewById(R.id.llStats);
		shareLayout = findViewById(R.id.llShare);
		// Starts on the score panel with stats and share hidden; the tabSwitch call at the end
		// also sets the matching tab highlights.
		scoreLayout.setVisibility(View.VISIBLE);
		statsLayout.setVisibility(View.GONE);
		shareLayout.setVisibility(View.GONE);
		statisticTitle = findViewById(R.id.tvStatisticTitle);
		playerName = findViewById(R.id.tvPlayerName);
		totalScore = findViewById(R.id.tvTotalScore);
		matchInfo = findViewById(R.id.tvMatchInfo);
		currentScore = findViewById(R.id.tvCurrentScore);
		checkoutSuggestion = findViewById(R.id.tvCheckoutSuggestion);
		lastScore = findViewById(R.id.tvLastScore);
		undoScoreButton = findViewById(R.id.ivUndoScore);
		undoScoreButton.setOnClickListener(undoClickListener);
		scoreInfo1 = findViewById(R.id.llScoreInfo1);
		scoreInfo2 = findViewById(R.id.llScoreInfo2);
		scoreInfo3 = findViewById(R.id.llScoreInfo3);
		scoreInfo4 = findViewById(R.id.llScoreInfo4);
		dummyPlayerInfo = findViewById(R.id.tvDummyPlayerInfo);
		dartsWinLayout = findViewById(R.id.llDartsWin);
		playerName1 = findViewById(R.id.tvPlayerName1);
		playerName2 = findViewById(R.id.tvPlayerName2);
		playerName3 = findViewById(R.id.tvPlayerName3);
		playerName4 = findViewById(R.id.tvPlayerName4);
		handicapTitle = findViewById(R.id.tvHandicapTitle);
		handicap1 = findViewById(R.id.tvHandicap1);
		handicap2 = findViewById(R.id.tvHandicap2);
		handicap3 = findViewById(R.id.tvHandicap3);
		handicap4 = findViewById(R.id.tvHandicap4);
		numSetsTitle = findViewById(R.id.tvNumSetsTitle);
		numSets1 = findViewById(R.id.tvNumSets1);
		numSets2 = findViewById(R.id.tvNumSets2);
		numSets3 = findViewById(R.id.tvNumSets3);
		numSets4 = findViewById(R.id.tvNumSets4);
		numLegs1 = findViewById(R.id.tvNumLegs1);
		numLegs2 = findViewById(R.id.tvNumLegs2);
		numLegs3 = findViewById(R.id.tvNumLegs3);
		numLegs4 = findViewById(R.id.tvNumLegs4);
		totalScore1 = findViewById(R.id.tvTotalScore1);
		totalScore2 = findViewById(R.id.tvTotalScore2);
		totalScore3 = findViewById(R.id.tvTotalScore3);
		totalScore4 = findViewById(R.id.tvTotalScore4);
		statsPreviousButton = findViewById(R.id.tvStatsPrevious);
		statsPreviousButton.setOnClickListener(statsClickListener);
		statsNextButton = findViewById(R.id.tvStatsNext);
		statsNextButton.setOnClickListener(statsClickListener);
		// Paging starts at the first players, so only the next arrow is offered here.
		statsNextButton.setVisibility(View.VISIBLE);
		statsPlayerName1 = findViewById(R.id.tvStatsPlayerName1);
		statsPlayerName2 = findViewById(R.id.tvStatsPlayerName2);
		statsPlayerName3 = findViewById(R.id.tvStatsPlayerName3);
		statsPlayerName4 = findViewById(R.id.tvStatsPlayerName4);
		setsTitle = findViewById(R.id.tvSetsTitle);
		sets1 = findViewById(R.id.tvSets1);
		sets2 = findViewById(R.id.tvSets2);
		sets3 = findViewById(R.id.tvSets3);
		sets4 = findViewById(R.id.tvSets4);
		setAverage1Title = findViewById(R.id.tvSetAverage1Title);
		legs1 = findViewById(R.id.tvLegs1);
		legs2 = findViewById(R.id.tvLegs2);
		legs3 = findViewById(R.id.tvLegs3);
		legs4 = findViewById(R.id.tvLegs4);
		bestLegAverage1 = findViewById(R.id.tvBestLegAverage1);
		bestLegAverage2 = findViewById(R.id.tvBestLegAverage2);
		bestLegAverage3 = findViewById(R.id.tvBestLegAverage3);
		bestLegAverage4 = findViewById(R.id.tvBestLegAverage4);
		worstLegAverage1 = findViewById(R.id.tvWorstLegAverage1);
		worstLegAverage2 = findViewById(R.id.tvWorstLegAverage2);
		worstLegAverage3 = findViewById(R.id.tvWorstLegAverage3);
		worstLegAverage4 = findViewById(R.id.tvWorstLegAverage4);
		previousLegAverage1 = findViewById(R.id.tvPreviousLegAverage1);
		previousLegAverage2 = findViewById(R.id.tvPreviousLegAverage2);
		previousLegAverage3 = findViewById(R.id.tvPreviousLegAverage3);
		previousLegAverage4 = findViewById(R.id.tvPreviousLegAverage4);
		legAverage1 = findViewById(R.id.tvLegAverage1);
		legAverage2 = findViewById(R.id.tvLegAverage2);
		legAverage3 = findViewById(R.id.tvLegAverage3);
		legAverage4 = findViewById(R.id.tvLegAverage4);
		setAverage1 = findViewById(R.id.tvSetAverage1);
		setAverage2 = findViewById(R.id.tvSetAverage2);
		setAverage3 = findViewById(R.id.tvSetAverage3);
		setAverage4 = findViewById(R.id.tvSetAverage4);
		matchAverage1 = findViewById(R.id.tvMatchAverage1);
		matchAverage2 = findViewById(R.id.tvMatchAverage2);
		matchAverage3 = findViewById(R.id.tvMatchAverage3);
		matchAverage4 = findViewById(R.id.tvMatchAverage4);
		scoringDartsAverage1 = findViewById(R.id.tvScoringDartsAverage1);
		scoringDartsAverage2 = findViewById(R.id.tvScoringDartsAverage2);
		scoringDartsAverage3 = findViewById(R.id.tvScoringDartsAverage3);
		scoringDartsAverage4 = findViewById(R.id.tvScoringDartsAverage4);
		firstNineAverage1 = findViewById(R.id.tvFirstNineAverage1);
		firstNineAverage2 = findViewById(R.id.tvFirstNineAverage2);
		firstNineAverage3 = findViewById(R.id.tvFirstNineAverage3);
		firstNineAverage4 = findViewById(R.id.tvFirstNineAverage4);
		highScore1 = findViewById(R.id.tvHighScore1);
		highScore2 = findViewById(R.id.tvHighScore2);
		highScore3 = findViewById(R.id.tvHighScore3);
		highScore4 = findViewById(R.id.tvHighScore4);
		highCheckout1 = findViewById(R.id.tvHighCheckout1);
		highCheckout2 = findViewById(R.id.tvHighCheckout2);
		highCheckout3 = findViewById(R.id.tvHighCheckout3);
		highCheckout4 = findViewById(R.id.tvHighCheckout4);
		averageCheckout1 = findViewById(R.id.tvAverageCheckout1);
		averageCheckout2 = findViewById(R.id.tvAverageCheckout2);
		averageCheckout3 = findViewById(R.id.tvAverageCheckout3);
		averageCheckout4 = findViewById(R.id.tvAverageCheckout4);
		bestLeg1 = findViewById(R.id.tvBestLeg1);
		bestLeg2 = findViewById(R.id.tvBestLeg2);
		bestLeg3 = findViewById(R.id.tvBestLeg3);
		bestLeg4 = findViewById(R.id.tvBestLeg4);
		averageLegWonLength1 = findViewById(R.id.tvAverageLegWonLength1);
		averageLegWonLength2 = findViewById(R.id.tvAverageLegWonLength2);
		averageLegWonLength3 = findViewById(R.id.tvAverageLegWonLength3);
		averageLegWonLength4 = findViewById(R.id.tvAverageLegWonLength4);
		checkoutPercentageLayout = findViewById(R.id.llCheckoutPercentage);
		checkoutPercentage1 = findViewById(R.id.tvCheckoutPercentage1);
		checkoutPercentage2 = findViewById(R.id.tvCheckoutPercentage2);
		checkoutPercentage3 = findViewById(R.id.tvCheckoutPercentage3);
		checkoutPercentage4 = findViewById(R.id.tvCheckoutPercentage4);
		checkoutsLayout = findViewById(R.id.llCheckouts);
		checkouts1 = findViewById(R.id.tvCheckouts1);
		checkouts2 = findViewById(R.id.tvCheckouts2);
		checkouts3 = findViewById(R.id.tvCheckouts3);
		checkouts4 = findViewById(R.id.tvCheckouts4);
		legsWonTotal1 = findViewById(R.id.tvLegsWonTotal1);
		legsWonTotal2 = findViewById(R.id.tvLegsWonTotal2);
		legsWonTotal3 = findViewById(R.id.tvLegsWonTotal3);
		legsWonTotal4 = findViewById(R.id.tvLegsWonTotal4);
		numOuts50Value1 = findViewById(R.id.tvNumOuts50Value1);
		numOuts50Value2 = findViewById(R.id.tvNumOuts50Value2);
		numOuts50Value3 = findViewById(R.id.tvNumOuts50Value3);
		numOuts50Value4 = findViewById(R.id.tvNumOuts50Value4);
		numOuts100Value1 = findViewById(R.id.tvNumOuts100Value1);
		numOuts100Value2 = findViewById(R.id.tvNumOuts100Value2);
		numOuts100Value3 = findViewById(R.id.tvNumOuts100Value3);
		numOuts100Value4 = findViewById(R.id.tvNumOuts100Value4);
		breaksTitle = findViewById(R.id.tvBreaksTitle);
		breaks1 = findViewById(R.id.tvBreaks1);
		breaks2 = findViewById(R.id.tvBreaks2);
		breaks3 = findViewById(R.id.tvBreaks3);
		breaks4 = findViewById(R.id.tvBreaks4);
		totalThrows1 = findViewById(R.id.tvTotalThrows1);
		totalThrows2 = findViewById(R.id.tvTotalThrows2);
		totalThrows3 = findViewById(R.id.tvTotalThrows3);
		totalThrows4 = findViewById(R.id.tvTotalThrows4);
		number60Title1 = findViewById(R.id.tvNumber60Title1);
		number60Value1 = findViewById(R.id.tvNumber60Value1);
		number60Value2 = findViewById(R.id.tvNumber60Value2);
		number60Value3 = findViewById(R.id.tvNumber60Value3);
		number60Value4 = findViewById(R.id.tvNumber60Value4);
		number80Title1 = findViewById(R.id.tvNumber80Title1);
		number80Value1 = findViewById(R.id.tvNumber80Value1);
		number80Value2 = findViewById(R.id.tvNumber80Value2);
		number80Value3 = findViewById(R.id.tvNumber80Value3);
		number80Value4 = findViewById(R.id.tvNumber80Value4);
		number100Title1 = findViewById(R.id.tvNumber100Title1);
		number100Value1 = findViewById(R.id.tvNumber100Value1);
		number100Value2 = findViewById(R.id.tvNumber100Value2);
		number100Value3 = findViewById(R.id.tvNumber100Value3);
		number100Value4 = findViewById(R.id.tvNumber100Value4);
		number140Title1 = findViewById(R.id.tvNumber140Title1);
		number140Value1 = findViewById(R.id.tvNumber140Value1);
		number140Value2 = findViewById(R.id.tvNumber140Value2);
		number140Value3 = findViewById(R.id.tvNumber140Value3);
		number140Value4 = findViewById(R.id.tvNumber140Value4);
		number180Title1 = findViewById(R.id.tvNumber180Title1);
		number180Value1 = findViewById(R.id.tvNumber180Value1);
		number180Value2 = findViewById(R.id.tvNumber180Value2);
		number180Value3 = findViewById(R.id.tvNumber180Value3);
		number180Value4 = findViewById(R.id.tvNumber180Value4);
		dartsWin9Value1 = findViewById(R.id.tvDartsWin9Value1);
		dartsWin9Value2 = findViewById(R.id.tvDartsWin9Value2);
		dartsWin9Value3 = findViewById(R.id.tvDartsWin9Value3);
		dartsWin9Value4 = findViewById(R.id.tvDartsWin9Value4);
		dartsWin10Value1 = findViewById(R.id.tvDartsWin10Value1);
		dartsWin10Value2 = findViewById(R.id.tvDartsWin10Value2);
		dartsWin10Value3 = findViewById(R.id.tvDartsWin10Value3);
		dartsWin10Value4 = findViewById(R.id.tvDartsWin10Value4);
		dartsWin13Value1 = findViewById(R.id.tvDartsWin13Value1);
		dartsWin13Value2 = findViewById(R.id.tvDartsWin13Value2);
		dartsWin13Value3 = findViewById(R.id.tvDartsWin13Value3);
		dartsWin13Value4 = findViewById(R.id.tvDartsWin13Value4);
		dartsWin16Value1 = findViewById(R.id.tvDartsWin16Value1);
		dartsWin16Value2 = findViewById(R.id.tvDartsWin16Value2);
		dartsWin16Value3 = findViewById(R.id.tvDartsWin16Value3);
		dartsWin16Value4 = findViewById(R.id.tvDartsWin16Value4);
		dartsWin19Value1 = findViewById(R.id.tvDartsWin19Value1);
		dartsWin19Value2 = findViewById(R.id.tvDartsWin19Value2);
		dartsWin19Value3 = findViewById(R.id.tvDartsWin19Value3);
		dartsWin19Value4 = findViewById(R.id.tvDartsWin19Value4);
		dartsWin22Value1 = findViewById(R.id.tvDartsWin22Value1);
		dartsWin22Value2 = findViewById(R.id.tvDartsWin22Value2);
		dartsWin22Value3 = findViewById(R.id.tvDartsWin22Value3);
		dartsWin22Value4 = findViewById(R.id.tvDartsWin22Value4);
		dartsWin25Value1 = findViewById(R.id.tvDartsWin25Value1);
		dartsWin25Value2 = findViewById(R.id.tvDartsWin25Value2);
		dartsWin25Value3 = findViewById(R.id.tvDartsWin25Value3);
		dartsWin25Value4 = findViewById(R.id.tvDartsWin25Value4);
		dartsWin28Value1 = findViewById(R.id.tvDartsWin28Value1);
		dartsWin28Value2 = findViewById(R.id.tvDartsWin28Value2);
		dartsWin28Value3 = findViewById(R.id.tvDartsWin28Value3);
		dartsWin28Value4 = findViewById(R.id.tvDartsWin28Value4);
		dartsWin31Value1 = findViewById(R.id.tvDartsWin31Value1);
		dartsWin31Value2 = findViewById(R.id.tvDartsWin31Value2);
		dartsWin31Value3 = findViewById(R.id.tvDartsWin31Value3);
		dartsWin31Value4 = findViewById(R.id.tvDartsWin31Value4);
		// Passing the score tab button selects the score branch of tabSwitch, which colours the
		// tabs to match the panel shown above.
		tabSwitch(scoreTabButton);
	}

	/**
	 * This reads every match setting from default SharedPreferences, builds the MatchController
	 * and one Player per player, hides unused columns and rows, and seeds the numpad. Player
	 * 1 is always created; players 2 to 4 are added only when playerCount is above 1, 2 and 3.
	 */
	private void setupMatch() {
		// Needs numpadClassic and numpad2020 from setupNumpad, plus the views from bindViews, so
		// it must follow both in onCreate.
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// One-time notice: the dialog is shown while the flag is still unset, and the flag is
		// stored as false right away, so it is not shown on later matches even if the dialog is
		// never dismissed.
		boolean firstTime58Share = prefs.getBoolean("pref_firsttime58share", true);
		if (firstTime58Share) {
			AlertDialog alertDialog = new AlertDialog.Builder( this ).create();

			alertDialog.setTitle(getString(R.string.first_time_58_share_title));
			alertDialog.setMessage(getString(R.string.first_time_58_share_text));

			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
					(dialog, which) -> dismissDialog(dialog, which));
			alertDialog.show();
			editor.putBoolean("pref_firsttime58share", false);
			editor.apply();
		}

		// 1 selects the 2020 numpad and any other value the classic one. numpad always points at
		// the visible one, which MatchController and Player then use.
		numpadType = prefs.getInt("pref_numpad", 0);
		if (numpadType == 1) {
			numpadClassic.setVisibility(View.GONE);
			numpad2020.setVisibility(View.VISIBLE);
			numpad2020.bringToFront();
			numpad = numpad2020;
		} else {
			numpadClassic.setVisibility(View.VISIBLE);
			numpad2020.setVisibility(View.GONE);
			numpadClassic.bringToFront();
			numpad = numpadClassic;
		}
		screenOrientation = prefs.getInt("pref_screenpref", 1);
		// The default of 180 applies when no choice has been stored; updatePrefs is false here
		// because match is still null at this point.
		statHighscore = prefs.getInt("pref_stathighscore", 180);
		setStatHighscore(statHighscore, false);


		playerCount = prefs.getInt("pref_numplayers", 2);
		boolean isSinglePlayer = playerCount == 1;

		// Stored as a string, so parseInt throws if the saved text is not a whole number; with no
		// stored value the match starts at 501.
		startScore = Integer.parseInt(prefs.getString("pref_startscore", "501"));
		statisticTitle.setText(Integer.toString(startScore));
		String matchTypeName = prefs.getString("pref_matchtype", "leg");
		// Only the exact string "set" gives a sets match; any other value, including the default
		// "leg", gives legs.
		matchType = matchTypeName.equals("set") ? MatchUnit.SETS : MatchUnit.LEGS;
		numToWinMatch = Integer.parseInt(prefs.getString("pref_numtowinmatch", "3"));
		legsPerSet = prefs.getInt("pref_legsperset",3);
		checkoutRule = prefs.getInt("pref_checkout",2);
		player1Name = prefs.getString("pref_player1", "");
		player1Id = prefs.getString("pref_player1id", "");
		long player1BotId = prefs.getLong("pref_bot1id", -1);
		int player1Handicap = prefs.getInt("pref_handicap1", 0);
		player2Name = prefs.getString("pref_player2", "");
		player2Id = prefs.getString("pref_player2id", "");
		long player2BotId = prefs.getLong("pref_bot2id", -1);
		int player2Handicap = prefs.getInt("pref_handicap2", 0);
		player3Name = prefs.getString("pref_player3", "");
		player3Id = prefs.getString("pref_player3id", "");
		long player3BotId = prefs.getLong("pref_bot3id", -1);
		int player3Handicap = prefs.getInt("pref_handicap3", 0);
		player4Name = prefs.getString("pref_player4", "");
		player4Id = prefs.getString("pref_player4id", "");
		long player4BotId = prefs.getLong("pref_bot4id", -1);
		int player4Handicap = prefs.getInt("pref_handicap4", 0);

		// Names left blank in settings fall back to the per-seat default strings, so every Player
		// gets a non-empty name.
		if (TextUtils.isEmpty(player1Name)) player1Name = getString(R.string.default_p1);
		if (TextUtils.isEmpty(player2Name)) player2Name = getString(R.string.default_p2);
		if (TextUtils.isEmpty(player3Name)) player3Name = getString(R.string.default_p3);
		if (TextUtils.isEmpty(player4Name)) player4Name = getString(R.string.default_p4);

		int matchLengthTypePref = prefs.getInt("pref_matchlengthtype", 1);
		matchLength = prefs.getInt("pref_matchlength", 3);
		String title;
		// 2 gives first-to, 3 gives best-of, and every other value, including the default 1, gives
		// an unlimited match titled with the app name; for example 3 with length 5 gives a best-of
		// title ending in 5.
		if (matchLengthTypePref == 2) {
			matchLengthType = LimitType.FIRSTTO;
			title = getString(R.string.firstto) + " " + matchLength;
		} else if (matchLengthTypePref != 3) {
			matchLengthType = LimitType.UNLIMITED;
			title = getString(R.string.app_name);
		} else {
			matchLengthType = LimitType.BESTOF;
			title = getString(R.string.bestof) + " " + matchLength;
		}

		int prefSetting1 = prefs.getInt("pref_prefsetting1", 0);
		int prefSetting2 = prefs.getInt("pref_prefsetting2", 1);

		// Without an active ad-free period both display settings are forced to their defaults of 0
		// and 1, whatever is stored.
		if (!noAds) {
			prefSetting1 = 0;
			prefSetting2 = 1;
		}

		// Values 4 and 5 are only kept with the 2020 numpad; otherwise each setting drops back to
		// its own default (0 for the first, 1 for the second).
		if (prefSetting1 == 4 || prefSetting1 == 5) {
			if (!useNumpad2020) {
				prefSetting1 = 0;
			}
		}
		if (prefSetting2 == 4 || prefSetting2 == 5) {
			if (!useNumpad2020) {
				prefSetting2 = 1;
			}
		}

		if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);

		// Stays empty when firebaseAuth.getCurrentUser() returns null.
		String userId = "";
		if (firebaseAuth.getCurrentUser() != null) {
			userId = firebaseAuth.getCurrentUser().getUid();
		}

		// Passes the current numpad, bot speed and lastScore view into the controller together
		// with the inherited save flag and data references; the user id is empty when nobody is
		// signed in.
		match = new MatchController(userId, autosaveEnabled, numpad, botSpeed, lastScore, startScore,
				matchType, matchLengthType, matchLength, legsPerSet, checkoutRule, useNumpad2020,
				this, this, this.matchRef, this.matchSearchRef, this.userMatchRef, this.playerStatsRef, this.userRef);

		playerName1.setText(player1Name);

		// Each Player receives its own column of stat views; seat 1 is always created and added,
		// and isSinglePlayer is passed so the Player knows when it plays alone.
		Player player1 = new Player(this, matchType, player1Name, player1Id, startScore,
				isSinglePlayer, player1BotId, player1Handicap, statHighscore,
				scoreInfo1, null, null, handicap1, numSets1, numLegs1, null, null, null, statsPlayerName1, sets1, legs1,
				null, totalScore1, null, null, bestLegAverage1, worstLegAverage1,
				previousLegAverage1, legAverage1, setAverage1, matchAverage1, scoringDartsAverage1, firstNineAverage1,
				highScore1, highCheckout1, averageCheckout1, totalThrows1, number60Value1, number80Value1, number100Value1, number140Value1, number180Value1,
				bestLeg1, averageLegWonLength1, checkoutPercentage1, checkouts1, legsWonTotal1, numOuts50Value1, numOuts100Value1, breaks1,
				dartsWin9Value1, dartsWin10Value1, dartsWin13Value1, dartsWin16Value1, dartsWin19Value1, dartsWin22Value1, dartsWin25Value1,
				dartsWin28Value1, dartsWin31Value1,
				false, prefSetting1, prefSetting2, useNumpad2020);

		// In a legs match every set-related title and value is hidden across all four columns.
		if (matchType == MatchUnit.LEGS) {
			setsTitle.setVisibility(View.GONE);
			sets1.setVisibility(View.GONE);
			sets2.setVisibility(View.GONE);
			sets3.setVisibility(View.GONE);
			sets4.setVisibility(View.GONE);
			numSetsTitle.setVisibility(View.GONE);
			numSets1.setVisibility(View.GONE);
			numSets2.setVisibility(View.GONE);
			numSets3.setVisibility(View.GONE);
			numSets4.setVisibility(View.GONE);
			setAverage1Title.setVisibility(View.GONE);
			setAverage1.setVisibility(View.GONE);
			setAverage2.setVisibility(View.GONE);
			setAverage3.setVisibility(View.GONE);
			setAverage4.setVisibility(View.GONE);
		}
		if (useNumpad2020) {
			checkoutPercentageLayout.setVisibility(View.VISIBLE);
			checkoutsLayout.setVisibility(View.VISIBLE);
		} else {
			checkoutPercentageLayout.setVisibility(View.GONE);
			checkoutsLayout.setVisibility(View.GONE);
		}
		// The darts-to-win table is only kept for a 501 start; any other start score hides it.
		if (startScore != 501) {
			dartsWinLayout.setVisibility(View.GONE);
		}
		// Players are added in seat order 1 to 4 after construction; refresh below runs only once
		// all seats are in.
		match.addPlayer(player1);

		if (playerCount > 1) {
			playerName2.setText(player2Name);

			Player player2 = new Player(this, matchType, player2Name, player2Id, startScore,
					isSinglePlayer, player2BotId, player2Handicap, statHighscore,
					scoreInfo2, null, null, handicap2, numSets2, numLegs2, null, null, null, statsPlayerName2, sets2, legs2,
					null, totalScore2, null, null, bestLegAverage2, worstLegAverage2,
					previousLegAverage2, legAverage2, setAverage2, matchAverage2, scoringDartsAverage2, firstNineAverage2,
					highScore2, highCheckout2, averageCheckout2, totalThrows2, number60Value2, number80Value2, number100Value2, number140Value2, number180Value2,
					bestLeg2, averageLegWonLength2, checkoutPercentage2, checkouts2, legsWonTotal2, numOuts50Value2, numOuts100Value2, breaks2,
					dartsWin9Value2, dartsWin10Value2, dartsWin13Value2, dartsWin16Value2, dartsWin19Value2, dartsWin22Value2, dartsWin25Value2,
					dartsWin28Value2, dartsWin31Value2,
					false, prefSetting1, prefSetting2, useNumpad2020);

			match.addPlayer(player2);
		} else {
			playerName2.setVisibility(View.GONE);

			scoreInfo2.setVisibility(View.GONE);

			statsPlayerName2.setVisibility(View.GONE);
			sets2.setVisibility(View.GONE);
			legs2.setVisibility(View.GONE);

			totalScore2.setVisibility(View.GONE);

			bestLegAverage2.setVisibility(View.GONE);
			worstLegAverage2.setVisibility(View.GONE);
			previousLegAverage2.setVisibility(View.GONE);
			legAverage2.setVisibility(View.GONE);
			setAverage2.setVisibility(View.GONE);
			matchAverage2.setVisibility(View.GONE);
			scoringDartsAverage2.setVisibility(View.GONE);
			firstNineAverage2.setVisibility(View.GONE);

			highScore2.setVisibility(View.GONE);
			highCheckout2.setVisibility(View.GONE);
			averageCheckout2.setVisibility(View.GONE);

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

		if (playerCount > 2) {
			playerName3.setText(player3Name);

			Player player3 = new Player(this, matchType, player3Name, player3Id, startScore,
					isSinglePlayer, player3BotId, player3Handicap, statHighscore,
					scoreInfo3, null, null, handicap3, numSets3, numLegs3, null, null, null, statsPlayerName3, sets3, legs3,
					null, totalScore3, null, null, bestLegAverage3, worstLegAverage3,
					previousLegAverage3, legAverage3, setAverage3, matchAverage3, scoringDartsAverage3, firstNineAverage3,
					highScore3, highCheckout3, averageCheckout3, totalThrows3, number60Value3, number80Value3, number100Value3, number140Value3, number180Value3,
					bestLeg3, averageLegWonLength3, checkoutPercentage3, checkouts3, legsWonTotal3, numOuts50Value3, numOuts100Value3, breaks3,
					dartsWin9Value3, dartsWin10Value3, dartsWin13Value3, dartsWin16Value3, dartsWin19Value3, dartsWin22Value3, dartsWin25Value3,
					dartsWin28Value3, dartsWin31Value3,
					false, prefSetting1, prefSetting2, useNumpad2020);

			match.addPlayer(player3);
		} else {
			playerName3.setVisibility(View.GONE);
			scoreInfo3.setVisibility(View.GONE);
			totalScore3.setVisibility(View.GONE);
		}

		if (playerCount > 3) {
			playerName4.setText(player4Name);

			Player player4 = new Player(this, matchType, player4Name, player4Id, startScore,
					isSinglePlayer, player4BotId, player4Handicap, statHighscore,
					scoreInfo4, null, null, handicap4, numSets4, numLegs4, null, null, null, statsPlayerName4, sets4, legs4,
					null, totalScore4, null, null, bestLegAverage4, worstLegAverage4,
					previousLegAverage4, legAverage4, setAverage4, matchAverage4, scoringDartsAverage4, firstNineAverage4,
					highScore4, highCheckout4, averageCheckout4, totalThrows4, number60Value4, number80Value4, number100Value4, number140Value4, number180Value4,
					bestLeg4, averageLegWonLength4, checkoutPercentage4, checkouts4, legsWonTotal4, numOuts50Value4, numOuts100Value4, breaks4,
					dartsWin9Value4, dartsWin10Value4, dartsWin13Value4, dartsWin16Value4, dartsWin19Value4, dartsWin22Value4, dartsWin25Value4,
					dartsWin28Value4, dartsWin31Value4,
					false, prefSetting1, prefSetting2, useNumpad2020);

			match.addPlayer(player4);
			// The dummy info view is hidden only when a fourth player fills the space.
			dummyPlayerInfo.setVisibility(View.GONE);
		} else {
			playerName4.setVisibility(View.GONE);
			scoreInfo4.setVisibility(View.GONE);
			totalScore4.setVisibility(View.GONE);
		}

		// The handicap title and values are hidden while match.hasAnyHandicap() is false.
		if (!match.hasAnyHandicap()) {

			handicapTitle.setVisibility(View.GONE);

			handicap1.setVisibility(View.GONE);
			handicap2.setVisibility(View.GONE);
			handicap3.setVisibility(View.GONE);
			handicap4.setVisibility(View.GONE);
		}
		// Draws the initial state once every Player is registered; the numpad is then told the
		// start score and updated for the first thrower.
		match.refresh();
		// there will always be 3 darts left at the start of the leg
		numpad.recordVisit(3, startScore);
		updateNumpadState();

		// Records the match start with player count, start score, match type, target, ad state and
		// numpad kind.
		logMatchStart("MatchMulti", Integer.toString(playerCount), Integer.toString(startScore), matchTypeName, Integer.toString(numToWinMatch), noAds, useNumpad2020);
	}

	/**
	 * Finds both numpads and attaches digit, clear and OK listeners only to the buttons of the one
	 * chosen by numpadType; numpadType must already be loaded by loadPreferences.
	 */
	private void setupNumpad() {
		numpadClassic = findViewById(R.id.numpadclassic);
		numpad2020 = findViewById(R.id.numpad2020);
		// Defaults to the 2020 layout and switches to the classic one for any numpadType other
		// than 1, matching the choice in setupMatch.
		LinearLayout layout = numpad2020;
		useNumpad2020 = false;
		if (numpadType == 1) {
			useNumpad2020 = true;

		} else {
			layout = numpadClassic;
		}

		number1Button = layout.findViewById(R.id.btnNumber1);
		number2Button = layout.findViewById(R.id.btnNumber2);
		number3Button = layout.findViewById(R.id.btnNumber3);
		number4Button = layout.findViewById(R.id.btnNumber4);
		number5Button = layout.findViewById(R.id.btnNumber5);
		number6Button = layout.findViewById(R.id.btnNumber6);
		number7Button = layout.findViewById(R.id.btnNumber7);
		number8Button = layout.findViewById(R.id.btnNumber8);
		number9Button = layout.findViewById(R.id.btnNumber9);
		number0Button = layout.findViewById(R.id.btnNumber0);
		clearButton = layout.findViewById(R.id.btnClear);
		number1Button.setOnClickListener(numberClickListener);
		number2Button.setOnClickListener(numberClickListener);
		number3Button.setOnClickListener(numberClickListener);
		number4Button.setOnClickListener(numberClickListener);
		number5Button.setOnClickListener(numberClickListener);
		number6Button.setOnClickListener(numberClickListener);
		number7Button.setOnClickListener(numberClickListener);
		number8Button.setOnClickListener(numberClickListener);
		number9Button.setOnClickListener(numberClickListener);
		number0Button.setOnClickListener(numberClickListener);
		clearButton.setOnClickListener(clearClickListener);
		View okButton = layout.findViewById(R.id.btnOK);
		okButton.setOnClickListener(okClickListener);
	}

	/**
	 * Reads numpad kind, bot speed and the two ad-free expiry times; it must run before
	 * setupNumpad, which depends on numpadType.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		numpadType = prefs.getInt("pref_numpad", 0);
		botSpeed = prefs.getInt("pref_prefdartbotspeed", 2);
		long oneYearAdFree = prefs.getLong("pref_sku_oneyearadfree", -1);
		long unlimitedDaysTimestamp = prefs.getLong("pref_noadsuntiltimestamp", -1);
		// The later of the two expiry times counts; ads are off only while it lies in the future.
		// For example values -1 and 1000 give 1000, which is in the past, so ads show; both at
		// their -1 defaults also mean ads show.
		long restoredMillis = Math.max(oneYearAdFree, unlimitedDaysTimestamp);
		noAds = restoredMillis > Calendar.getInstance().getTimeInMillis();
	}

	private void onStat171Clicked(View v ) {
		setStatHighscore(171, true);
	}

	private void onStat180Clicked(View v) {
		setStatHighscore(180, true);
	}

	private void onFirebaseLinkClicked(View v) {
		openShareLink();
	}

	/**
	 * Used as the neutral button action of the one-time notice dialog.
	 */
	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Saves first, then closes the screen; finish runs even when the save reports an error,
	 * because saveMatchAndNotify catches it.
	 */
	private void saveAndCloseMatch(DialogInterface dialog, int which) {
		saveMatchAndNotify();
		finish();
	}

	private void closeMatchDialog(DialogInterface dialog, int which) {
		finish();
	}

	private static void cancelDialog(DialogInterface dialog, int which) {
		// if canceled, go back to game
		dialog.cancel();
	}

	/**
	 * Shared by both undo dialog buttons; only the positive one undoes the last throw, then
	 * redraws players and tells the numpad whose turn it is.
	 */
	private void onUndoConfirmed(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				match.undoThrow();
				match.refreshPlayers(false);
				updateNumpadState();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
		}
	}

	/**
	 * Opens the match page built from the match id; with an empty id it only shows a toast.
	 */
	private void openShareLink() {
		if (!match.getMatchId().equals("")) {
			String url = getString(R.string.dartsassist_match_link, match.getMatchId());
			Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			this.startActivity(shareIntent);
		} else {
			Toast.makeText(this, "Something went wrong while saving your match", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * While a bot plays or the user has typed something, the numpad gets true and 0; otherwise it
	 * gets false and the current player's remaining score.
	 */
	private void updateNumpadState() {
		if (match.isCurrentPlayerBot() || !currentScore.getText().equals("")) {
			numpad.recordLeg(true,0);
		} else {
			int remaining = match.getPlayers().get(match.getCurrentPlayerKey()).getRemaining();
			numpad.recordLeg(false, remaining);
		}
	}

	private void saveMatchData() {
		match.saveMatch();
	}

	/**
	 * Saves through the controller and, on success, reveals the share link and marks the match
	 * saved; any exception from the save is shown in a long toast with its message.
	 */
	private void saveMatchAndNotify() {
		try {
			saveMatchData();
			firebaseOpenLink.setVisibility(View.VISIBLE);
			firebaseTitle.setText(getString(R.string.match_saved));
			if (firstSaveFlag) {
				showSnackbar(getString(R.string.successfully_saved_extra), 8000);
				firstSaveFlag = false;
			} else {
				showMessage(getString(R.string.successfully_saved));
			}
		} catch (Exception e) {
			Toast.makeText (this,"Error while saving: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On Android 6 and later, missing permissions are requested first and the share dialog is not
	 * opened in this call; on older versions or with permissions granted the controller's share
	 * dialog opens at once.
	 */
	private void onShareClicked(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(this, permissionsList)) {
			requestPermissions(permissionsList, 112);
		} else {
			match.showShareDialog();
		}
	}

	/**
	 * Appends one digit while the field holds fewer than three characters; for example "18" plus 0
	 * becomes "180", and a further digit is then ignored. The numpad state is refreshed either
	 * way.
	 */
	public void appendDigit(int digit) {
		String userInput = currentScore.getText().toString();
		// only append if we haven't reached 3 digits
		if (userInput.length() < 3) {
			userInput = userInput + Integer.toString(digit);
			currentScore.setText(userInput);
		}
		updateNumpadState();
	}

	public void showBotTurnMessage() {
		String botTurnMessage = getString(R.string.bot_turn_now);
		showMessage(botTurnMessage);
	}

	/**
	 * Offers close and cancel always, and save-and-close only when the user is logged in or the
	 * match already has an id.
	 */
	public void showExitDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MatchMulti.this);

		alertDialogBuilder.setTitle(getString(R.string.stop_game_title));
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);

		alertDialogBuilder.setMessage(getString(R.string.stop_game_text));

		// add save&close button if logged in or if the match already has an id
		if (loggedIn || !match.getMatchId().equals("")) {
			alertDialogBuilder.setPositiveButton(getString(R.string.save_and_close_matchadd), (dialog, which) -> {
				saveAndCloseMatch(dialog,which);
			});
		}
		alertDialogBuilder.setNegativeButton(getString(R.string.close_match), (dialog, which) -> closeMatchDialog(dialog, which));
		alertDialogBuilder.setNeutralButton(getString(R.string.cancel), (dialog, which) -> cancelDialog(dialog, which));
		alertDialogBuilder.show();

	}

	/**
	 * Resets all four score panels to the base colour, highlights the current player's root view,
	 * and fills the name, remaining score, checkout hint and HTML stats summary for that player.
	 */
	public void refreshScoreboard() {
		scoreInfo1.setBackgroundColor(Color.parseColor("#161d20"));
		scoreInfo2.setBackgroundColor(Color.parseColor("#161d20"));
		scoreInfo3.setBackgroundColor(Color.parseColor("#161d20"));
		scoreInfo4.setBackgroundColor(Color.parseColor("#161d20"));
		Player thePlayer = match.getPlayers().get(match.getCurrentPlayerKey());
		thePlayer.root.setBackgroundColor(Color.parseColor("#2b3438"));
		playerName.setText(thePlayer.getPlayerName());
		totalScore.setText(Integer.toString(thePlayer.getRemaining()));
		String checkoutGuide = checkoutHints.hintFor(thePlayer.getRemaining());
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
		// No hint text, null or empty, clears the suggestion; otherwise the hint is limited to a
		// single line.
		if (checkoutGuide == null || checkoutGuide.length() == 0) {
			checkoutSuggestion.setText("");
		} else {
			// show suggestions in one line only.
			checkoutSuggestion.setMaxLines(1);
			checkoutSuggestion.setText(checkoutGuide);
		}
		matchInfo.setText(Html.fromHtml(thePlayer.buildStatsSummary()));
		// Each redraw starts a fresh visit for the numpad with three darts and the current
		// remaining score, and resets double attempts to -1.
		int remaining = match.getPlayers().get(match.getCurrentPlayerKey()).getRemaining();
		// there will always be 3 darts left at the start of the leg
		numpad.recordVisit(3, remaining);
		numpad.setDoubleAttempts(-1);
		updateNumpadState();
	}

	/**
	 * On a human turn, the field is pre-filled with the bust text when numpad.isBust() is
	 * true, and cleared otherwise.
	 */
	public void clearButtonPressed(View v){
		if (match.isCurrentPlayerBot()) {
			showBotTurnMessage();
		} else {
			// pre-populate with bust if the numpad says so
			currentScore.setText(numpad.isBust() ? getString(R.string.bust) : "");
		}
		updateNumpadState();
	}

	/**
	 * Maps the clicked button to its digit by reference; a view that is none of the ten digit
	 * buttons is ignored.
	 */
	public void numberButtonPressed(View v) {
		int digit;
		if (v == number1Button) digit = 1;
		else if (v == number2Button) digit = 2;
		else if (v == number3Button) digit = 3;
		else if (v == number4Button) digit = 4;
		else if (v == number5Button) digit = 5;
		else if (v == number6Button) digit = 6;
		else if (v == number7Button) digit = 7;
		else if (v == number8Button) digit = 8;
		else if (v == number9Button) digit = 9;
		else if (v == number0Button) digit = 0;
		else
			return;
		appendDigit(digit);
	}

	/**
	 * On a bot turn OK asks the controller to refresh players with true; on a human turn the typed
	 * score is submitted.
	 */
	public void okButtonPressed(View v) {
		if (match.isCurrentPlayerBot()) {
			match.refreshPlayers(true);
		} else
			submitScore();
	}

	@Override
	public void onBackPressed() {
		// return to the score tab first, otherwise ask before leaving
		if (scoreLayout.getVisibility()!=View.VISIBLE) {
			tabSwitch(scoreTabButton);
		} else {
			showExitDialog();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match_multi);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		firebaseAuth = FirebaseAuth.getInstance();
		checkoutHints = new CheckoutHints();
		loadPreferences();
		bindViews();
		setupNumpad();
		setupMatch();
		loadAdBanner();
		if (screenOrientation==2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		if (match != null) {
			match.hideBotDialog();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				showExitDialog();
				return true;
			case R.id.menu_savegame:
				saveMatchAndNotify();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem saveItem = menu.findItem(R.id.menu_savegame);
		saveItem.setVisible(true);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Pages the stats columns two players at a time, in the order getPlayers().values() yields
	 * them. Previous shows players 1 and 2; next shows those whose count exceeds size minus 2, so
	 * with 4 players it shows 3 and 4, and with 3 players it shows 2 and 3.
	 */
	public void statsButtonPressed(View v) {
		int count = 1;
		if (v == statsPreviousButton) {
			for (Player player : match.getPlayers().values()) {
				if (count < 3) {
					player.setVisibility(View.VISIBLE, match.hasAnyHandicap());
				} else {
					player.setVisibility(View.GONE, match.hasAnyHandicap());
				}
				count++;
			}
			statsPreviousButton.setVisibility(View.GONE);
			statsNextButton.setVisibility(View.VISIBLE);
		} else if (v == statsNextButton) {
			for (Player player : match.getPlayers().values()) {
				if (count > match.getPlayers().size() - 2) {
					player.setVisibility(View.VISIBLE, match.hasAnyHandicap());
				} else {
					player.setVisibility(View.GONE, match.hasAnyHandicap());
				}
				count++;
			}
			statsPreviousButton.setVisibility(View.VISIBLE);
			statsNextButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Highlights the pressed tab and shows its panel. The score and stats branches fall through to
	 * hide the share panel; the share branch returns early after showing it, and any other view
	 * changes nothing.
	 */
	public void tabSwitch(View v) {
		if (v == scoreTabButton) {
			scoreTabButton.setBackgroundColor(0x2D000000);
			statsTabButton.setBackgroundColor(0x00000000);
			shareTabButton.setBackgroundColor(0x00000000);
			scoreLayout.setVisibility(View.VISIBLE);
			statsLayout.setVisibility(View.GONE);
		} else if (v == statsTabButton) {
			scoreTabButton.setBackgroundColor(0x00000000);
			statsTabButton.setBackgroundColor(0x2D000000);
			shareTabButton.setBackgroundColor(0x00000000);
			scoreLayout.setVisibility(View.GONE);
			statsLayout.setVisibility(View.VISIBLE);
		} else if (v == shareTabButton) {
			scoreTabButton.setBackgroundColor(0x00000000);
			statsTabButton.setBackgroundColor(0x00000000);
			shareTabButton.setBackgroundColor(0x2D000000);
			scoreLayout.setVisibility(View.GONE);
			statsLayout.setVisibility(View.GONE);
			shareLayout.setVisibility(View.VISIBLE);
			return;
		} else {
			return;
		}
		shareLayout.setVisibility(View.GONE);
	}

	/**
	 * Asks for confirmation; one listener serves both buttons and onUndoConfirmed acts only on the
	 * positive one.
	 */
	public void undoButtonPressed(View v) {
		DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onUndoConfirmed(dialog, which);

		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.undo_are_you_sure)).setPositiveButton(getString(R.string.yes), dialogClickListener)
				.setNegativeButton(getString(R.string.no), dialogClickListener).show();
	}
}
