/*
 * Shows the saved statistics of one darts match as a table with up to four player columns.
 * onCreate binds every cell and restores the saved 171/180 score-band choice from shared
 * preferences. It then registers a Firebase Realtime Database listener on match/<key>. Each
 * snapshot builds a new MatchController and one Player per player node, loads the stored numbers
 * through restoreState, and shows or hides rows by match unit, handicap, double attempts and
 * worst-leg data. The match field stays null until the first snapshot, so sharing and paging do
 * nothing before then. bindViews must run before setStatHighscore and before any snapshot, because
 * both write into the bound views.
 */
package com.dorravia.dartsscoreboard.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.Task;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorravia.dartsscoreboard.R;

import app.scoreboard.AuthBaseActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import app.darts.match.LimitType;
import app.darts.match.MatchController;
import app.darts.match.MatchUnit;
import match.Player;

/**
 * Uses parseInt, parseFloat, parseBoolean, hasPermissions and permissionsList without
 * qualification, so they are inherited from AuthBaseActivity or its ancestors rather than defined
 * here; startLogout overrides the base class.
 */
public class StatisticsActivity extends AuthBaseActivity {

	/**
	 * Key of the match node to read, taken from the launching intent; it also fills the web link
	 * built in openMatchLink.
	 */
	private String matchKey;

	/**
	 * Holds the band choice from the two band buttons or from preferences, 180 by default. Any
	 * value other than 171 is shown with the 60/80/100/140/180 bands.
	 */
	private int statHighscore;

	/**
	 * Null until the first database snapshot arrives and replaced by a new controller on every
	 * later snapshot. Share, paging and setStatHighscore check it before use.
	 */
	private MatchController match;

	/**
	 * Paging buttons that switch between the first two and the last two player columns; both share
	 * statsClickListener.
	 */
	private TextView previousButton;
	private TextView nextButton;
	private TextView number171Button;
	private TextView number180Button;

	/**
	 * Created lazily by initDatabase; stays null if that call threw.
	 */
	private FirebaseDatabase database;
	private DatabaseReference matchesRef;

	/**
	 * Heading that shows the match start score once a positive one has been loaded.
	 */
	TextView statisticTitle;

	/**
	 * The digit in each cell name is the column slot; onDataChange gives all cells ending in n to
	 * the nth player node it reads.
	 */
	TextView playerName1;
	TextView playerName2;
	TextView playerName3;
	TextView playerName4;

	TextView handicap1;
	TextView handicap2;
	TextView handicap3;
	TextView handicap4;

	TextView sets1;
	TextView sets2;
	TextView sets3;
	TextView sets4;

	TextView setAverageTitle1;

	TextView legs1;
	TextView legs2;
	TextView legs3;
	TextView legs4;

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

	TextView checkoutPercentage1;
	TextView checkoutPercentage2;
	TextView checkoutPercentage3;
	TextView checkoutPercentage4;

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

	TextView totalThrows1;
	TextView totalThrows2;
	TextView totalThrows3;
	TextView totalThrows4;

	TextView checkouts1;
	TextView checkouts2;
	TextView checkouts3;
	TextView checkouts4;

	TextView bestLeg1;
	TextView bestLeg2;
	TextView bestLeg3;
	TextView bestLeg4;

	TextView averageLegWonLength1;
	TextView averageLegWonLength2;
	TextView averageLegWonLength3;
	TextView averageLegWonLength4;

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

	TextView number60Value1;
	TextView number60Value2;
	TextView number60Value3;
	TextView number60Value4;

	TextView number80Value1;
	TextView number80Value2;
	TextView number80Value3;
	TextView number80Value4;

	TextView number100Value1;
	TextView number100Value2;
	TextView number100Value3;
	TextView number100Value4;

	TextView number140Value1;
	TextView number140Value2;
	TextView number140Value3;
	TextView number140Value4;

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

	TextView breaks1;
	TextView breaks2;
	TextView breaks3;
	TextView breaks4;

	TextView setsTitle;
	TextView breaksTitle;

	/**
	 * Whole rows that onDataChange hides or shows depending on the loaded match, so a row can be
	 * switched off for every column at once.
	 */
	LinearLayout handicapLayout;
	LinearLayout setsLayout;
	LinearLayout legsLayout;
	LinearLayout previousLegAverageLayout;
	LinearLayout legAverageLayout;
	LinearLayout setAverageLayout;
	LinearLayout worstLegAverageLayout;
	LinearLayout checkoutPercentageLayout;
	LinearLayout checkoutsLayout;

	/**
	 * Row labels that setStatHighscore switches between the 60/80/100/140/180 bands and the
	 * 51/71/91/131/171 bands; the value cells below them keep their names in both modes.
	 */
	TextView number60Title1;
	TextView number80Title1;
	TextView number100Title1;
	TextView number140Title1;
	TextView number180Title1;

	/**
	 * One listener instance serves both paging buttons; statsButtonPressed gets the tapped view
	 * and compares it by identity with previousButton and nextButton.
	 */
	private final View.OnClickListener statsClickListener = this::statsButtonPressed;

	/**
	 * Applies a band choice: it highlights the chosen button and relabels the five score-count
	 * rows. When writePrefs is true it also pushes the value into the loaded match and saves it
	 * under pref_stathighscore. onCreate passes false because it only replays the stored value;
	 * the two band buttons pass true.
	 */
	private void setStatHighscore(int highscore, boolean writePrefs) {
		statHighscore = highscore;
		// Only exactly 171 selects the lower bands; 180 or any other stored number takes the else
		// branch.
		if (statHighscore == 171) {
			// Both calls use the same colour with different alpha: 0xCC makes the active button
			// nearly opaque, while 0x22 leaves the other one faint.
			number171Button.setBackgroundColor(0xCC00AEEF);
			number180Button.setBackgroundColor(0x2200AEEF);

			number60Title1.setText(R.string.fiftyoneplus);
			number80Title1.setText(R.string.seventyoneplus);
			number100Title1.setText(R.string.ninetyoneplus);
			number140Title1.setText(R.string.onethirtyoneplus);
			number180Title1.setText(R.string.oneseventyoneplus);
		} else {
			number171Button.setBackgroundColor(0x2200AEEF);
			number180Button.setBackgroundColor(0xCC00AEEF);

			number60Title1.setText(R.string.sixtyplus);
			number80Title1.setText(R.string.eightyplus);
			number100Title1.setText(R.string.hundredplus);
			number140Title1.setText(R.string.onefourtyplus);
			number180Title1.setText(R.string.oneeighty);
		}
		if (writePrefs) {
			// Before the first snapshot there is no controller, but the choice is still saved. It
			// reaches the players through restoreState when the data loads, because onDataChange
			// reads the statHighscore field.
			if (match != null) {
				match.setStatHighScore(statHighscore);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("pref_stathighscore", statHighscore);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so a following read already sees the new value.
			editor.apply();
		}
	}

	/**
	 * Looks up every cell and row once; all later code reads these fields. It must run after
	 * setContentView has inflated the layout and before setStatHighscore or any snapshot touches
	 * the views. It also wires the share, link, band and paging buttons to their handlers.
	 */
	private void bindViews() {
		TextView statsTextView = (TextView) findViewById(R.id.btnStats);
		// Marks the statistics tab as the current one with a translucent dark fill, while the
		// share tab stays transparent.
		statsTextView.setBackgroundColor(0x2D000000);

		TextView shareTextView = (TextView) findViewById(R.id.btnShare);
		shareTextView.setBackgroundColor(Color.TRANSPARENT);
		shareTextView.setOnClickListener(
				view -> onShareClicked(view));

		TextView openLinkTextView = (TextView) findViewById(R.id.tvFirebaseOpenLink);
		openLinkTextView.setOnClickListener(
				view -> onOpenLinkClicked(view));

		number171Button = (TextView) findViewById(R.id.tvChangeStatScore171);
		number171Button.setOnClickListener(
				view -> on171Clicked(view));

		number180Button = (TextView) findViewById(R.id.tvChangeStatScore180);
		number180Button.setOnClickListener(
				view -> on180Clicked(view));

		previousButton = (TextView) findViewById(R.id.tvStatsPrevious);
		previousButton.setOnClickListener(statsClickListener);
		nextButton = (TextView) findViewById(R.id.tvStatsNext);
		nextButton.setOnClickListener(statsClickListener);
		// Shown by default; onDataChange recomputes it from the player count once the match has
		// loaded.
		nextButton.setVisibility(View.VISIBLE);

		statisticTitle = (TextView) findViewById(R.id.tvStatisticTitle);
		
		playerName1 = (TextView) findViewById(R.id.tvStatsPlayerName1);
		playerName2 = (TextView) findViewById(R.id.tvStatsPlayerName2);
		playerName3 = (TextView) findViewById(R.id.tvStatsPlayerName3);
		playerName4 = (TextView) findViewById(R.id.tvStatsPlayerName4);

		handicapLayout = (LinearLayout) findViewById(R.id.llHandicap);
		handicap1 = (TextView) findViewById(R.id.tvHandicap1);
		handicap2 = (TextView) findViewById(R.id.tvHandicap2);
		handicap3 = (TextView) findViewById(R.id.tvHandicap3);
		handicap4 = (TextView) findViewById(R.id.tvHandicap4);

		setsLayout = (LinearLayout) findViewById(R.id.llSets);
		setsTitle = (TextView) findViewById(R.id.tvSetsTitle);
		sets1 = (TextView) findViewById(R.id.tvSets1);
		sets2 = (TextView) findViewById(R.id.tvSets2);
		sets3 = (TextView) findViewById(R.id.tvSets3);
		sets4 = (TextView) findViewById(R.id.tvSets4);

		setAverageTitle1 = (TextView) findViewById(R.id.tvSetAverage1Title);
		
		legsLayout = (LinearLayout) findViewById(R.id.llLegs);
		legs1 = (TextView) findViewById(R.id.tvLegs1);
		legs2 = (TextView) findViewById(R.id.tvLegs2);
		legs3 = (TextView) findViewById(R.id.tvLegs3);
		legs4 = (TextView) findViewById(R.id.tvLegs4);

		previousLegAverageLayout = (LinearLayout) findViewById(R.id.llPreviousLegAverage);
		legAverageLayout = (LinearLayout) findViewById(R.id.llLegAverage);
		setAverageLayout = (LinearLayout) findViewById(R.id.llSetAverage);
		// These three average rows are hidden from the start, and this screen never shows them.
		// Player gets null for their views.
		previousLegAverageLayout.setVisibility(View.GONE);
		legAverageLayout.setVisibility(View.GONE);
		setAverageLayout.setVisibility(View.GONE);

		bestLegAverage1 = (TextView) findViewById(R.id.tvBestLegAverage1);
		bestLegAverage2 = (TextView) findViewById(R.id.tvBestLegAverage2);
		bestLegAverage3 = (TextView) findViewById(R.id.tvBestLegAverage3);
		bestLegAverage4 = (TextView) findViewById(R.id.tvBestLegAverage4);

		worstLegAverageLayout = (LinearLayout) findViewById(R.id.llWorstLegAverage);
		worstLegAverage1 = (TextView) findViewById(R.id.tvWorstLegAverage1);
		worstLegAverage2 = (TextView) findViewById(R.id.tvWorstLegAverage2);
		worstLegAverage3 = (TextView) findViewById(R.id.tvWorstLegAverage3);
		worstLegAverage4 = (TextView) findViewById(R.id.tvWorstLegAverage4);

		previousLegAverage1 = (TextView) findViewById(R.id.tvPreviousLegAverage1);
		previousLegAverage2 = (TextView) findViewById(R.id.tvPreviousLegAverage2);
		previousLegAverage3 = (TextView) findViewById(R.id.tvPreviousLegAverage3);
		previousLegAverage4 = (TextView) findViewById(R.id.tvPreviousLegAverage4);

		legAverage1 = (TextView) findViewById(R.id.tvLegAverage1);
		legAverage2 = (TextView) findViewById(R.id.tvLegAverage2);
		legAverage3 = (TextView) findViewById(R.id.tvLegAverage3);
		legAverage4 = (TextView) findViewById(R.id.tvLegAverage4);

		setAverage1 = (TextView) findViewById(R.id.tvSetAverage1);
		setAverage2 = (TextView) findViewById(R.id.tvSetAverage2);
		setAverage3 = (TextView) findViewById(R.id.tvSetAverage3);
		setAverage4 = (TextView) findViewById(R.id.tvSetAverage4);

		matchAverage1 = (TextView) findViewById(R.id.tvMatchAverage1);
		matchAverage2 = (TextView) findViewById(R.id.tvMatchAverage2);
		matchAverage3 = (TextView) findViewById(R.id.tvMatchAverage3);
		matchAverage4 = (TextView) findViewById(R.id.tvMatchAverage4);

		scoringDartsAverage1 = (TextView) findViewById(R.id.tvScoringDartsAverage1);
		scoringDartsAverage2 = (TextView) findViewById(R.id.tvScoringDartsAverage2);
		scoringDartsAverage3 = (TextView) findViewById(R.id.tvScoringDartsAverage3);
		scoringDartsAverage4 = (TextView) findViewById(R.id.tvScoringDartsAverage4);

		firstNineAverage1 = (TextView) findViewById(R.id.tvFirstNineAverage1);
		firstNineAverage2 = (TextView) findViewById(R.id.tvFirstNineAverage2);
		firstNineAverage3 = (TextView) findViewById(R.id.tvFirstNineAverage3);
		firstNineAverage4 = (TextView) findViewById(R.id.tvFirstNineAverage4);

		highScore1 = (TextView) findViewById(R.id.tvHighScore1);
		highScore2 = (TextView) findViewById(R.id.tvHighScore2);
		highScore3 = (TextView) findViewById(R.id.tvHighScore3);
		highScore4 = (TextView) findViewById(R.id.tvHighScore4);

		highCheckout1 = (TextView) findViewById(R.id.tvHighCheckout1);
		highCheckout2 = (TextView) findViewById(R.id.tvHighCheckout2);
		highCheckout3 = (TextView) findViewById(R.id.tvHighCheckout3);
		highCheckout4 = (TextView) findViewById(R.id.tvHighCheckout4);

		averageCheckout1 = (TextView) findViewById(R.id.tvAverageCheckout1);
		averageCheckout2 = (TextView) findViewById(R.id.tvAverageCheckout2);
		averageCheckout3 = (TextView) findViewById(R.id.tvAverageCheckout3);
		averageCheckout4 = (TextView) findViewById(R.id.tvAverageCheckout4);

		bestLeg1 = (TextView) findViewById(R.id.tvBestLeg1);
		bestLeg2 = (TextView) findViewById(R.id.tvBestLeg2);
		bestLeg3 = (TextView) findViewById(R.id.tvBestLeg3);
		bestLeg4 = (TextView) findViewById(R.id.tvBestLeg4);

		averageLegWonLength1 = (TextView) findViewById(R.id.tvAverageLegWonLength1);
		averageLegWonLength2 = (TextView) findViewById(R.id.tvAverageLegWonLength2);
		averageLegWonLength3 = (TextView) findViewById(R.id.tvAverageLegWonLength3);
		averageLegWonLength4 = (TextView) findViewById(R.id.tvAverageLegWonLength4);

		checkoutPercentageLayout = (LinearLayout) findViewById(R.id.llCheckoutPercentage);
		checkoutPercentage1 = (TextView) findViewById(R.id.tvCheckoutPercentage1);
		checkoutPercentage2 = (TextView) findViewById(R.id.tvCheckoutPercentage2);
		checkoutPercentage3 = (TextView) findViewById(R.id.tvCheckoutPercentage3);
		checkoutPercentage4 = (TextView) findViewById(R.id.tvCheckoutPercentage4);

		checkoutsLayout = (LinearLayout) findViewById(R.id.llCheckouts);
		checkouts1 = (TextView) findViewById(R.id.tvCheckouts1);
		checkouts2 = (TextView) findViewById(R.id.tvCheckouts2);
		checkouts3 = (TextView) findViewById(R.id.tvCheckouts3);
		checkouts4 = (TextView) findViewById(R.id.tvCheckouts4);

		legsWonTotal1 = (TextView) findViewById(R.id.tvLegsWonTotal1);
		legsWonTotal2 = (TextView) findViewById(R.id.tvLegsWonTotal2);
		legsWonTotal3 = (TextView) findViewById(R.id.tvLegsWonTotal3);
		legsWonTotal4 = (TextView) findViewById(R.id.tvLegsWonTotal4);

		numOuts50Value1 = (TextView) findViewById(R.id.tvNumOuts50Value1);
		numOuts50Value2 = (TextView) findViewById(R.id.tvNumOuts50Value2);
		numOuts50Value3 = (TextView) findViewById(R.id.tvNumOuts50Value3);
		numOuts50Value4 = (TextView) findViewById(R.id.tvNumOuts50Value4);

		numOuts100Value1 = (TextView) findViewById(R.id.tvNumOuts100Value1);
		numOuts100Value2 = (TextView) findViewById(R.id.tvNumOuts100Value2);
		numOuts100Value3 = (TextView) findViewById(R.id.tvNumOuts100Value3);
		numOuts100Value4 = (TextView) findViewById(R.id.tvNumOuts100Value4);

		breaksTitle = (TextView) findViewById(R.id.tvBreaksTitle);
		breaks1 = (TextView) findViewById(R.id.tvBreaks1);
		breaks2 = (TextView) findViewById(R.id.tvBreaks2);
		breaks3 = (TextView) findViewById(R.id.tvBreaks3);
		breaks4 = (TextView) findViewById(R.id.tvBreaks4);

		totalThrows1 = (TextView) findViewById(R.id.tvTotalThrows1);
		totalThrows2 = (TextView) findViewById(R.id.tvTotalThrows2);
		totalThrows3 = (TextView) findViewById(R.id.tvTotalThrows3);
		totalThrows4 = (TextView) findViewById(R.id.tvTotalThrows4);

		number60Title1 = (TextView) findViewById(R.id.tvNumber60Title1);
		number60Value1 = (TextView) findViewById(R.id.tvNumber60Value1);
		number60Value2 = (TextView) findViewById(R.id.tvNumber60Value2);
		number60Value3 = (TextView) findViewById(R.id.tvNumber60Value3);
		number60Value4 = (TextView) findViewById(R.id.tvNumber60Value4);

		number80Title1 = (TextView) findViewById(R.id.tvNumber80Title1);
		number80Value1 = (TextView) findViewById(R.id.tvNumber80Value1);
		number80Value2 = (TextView) findViewById(R.id.tvNumber80Value2);
		number80Value3 = (TextView) findViewById(R.id.tvNumber80Value3);
		number80Value4 = (TextView) findViewById(R.id.tvNumber80Value4);

		number100Title1 = (TextView) findViewById(R.id.tvNumber100Title1);
		number100Value1 = (TextView) findViewById(R.id.tvNumber100Value1);
		number100Value2 = (TextView) findViewById(R.id.tvNumber100Value2);
		number100Value3 = (TextView) findViewById(R.id.tvNumber100Value3);
		number100Value4 = (TextView) findViewById(R.id.tvNumber100Value4);

		number140Title1 = (TextView) findViewById(R.id.tvNumber140Title1);
		number140Value1 = (TextView) findViewById(R.id.tvNumber140Value1);
		number140Value2 = (TextView) findViewById(R.id.tvNumber140Value2);
		number140Value3 = (TextView) findViewById(R.id.tvNumber140Value3);
		number140Value4 = (TextView) findViewById(R.id.tvNumber140Value4);

		number180Title1 = (TextView) findViewById(R.id.tvNumber180Title1);
		number180Value1 = (TextView) findViewById(R.id.tvNumber180Value1);
		number180Value2 = (TextView) findViewById(R.id.tvNumber180Value2);
		number180Value3 = (TextView) findViewById(R.id.tvNumber180Value3);
		number180Value4 = (TextView) findViewById(R.id.tvNumber180Value4);

		dartsWin9Value1 = (TextView) findViewById(R.id.tvDartsWin9Value1);
		dartsWin9Value2 = (TextView) findViewById(R.id.tvDartsWin9Value2);
		dartsWin9Value3 = (TextView) findViewById(R.id.tvDartsWin9Value3);
		dartsWin9Value4 = (TextView) findViewById(R.id.tvDartsWin9Value4);

		dartsWin10Value1 = (TextView) findViewById(R.id.tvDartsWin10Value1);
		dartsWin10Value2 = (TextView) findViewById(R.id.tvDartsWin10Value2);
		dartsWin10Value3 = (TextView) findViewById(R.id.tvDartsWin10Value3);
		dartsWin10Value4 = (TextView) findViewById(R.id.tvDartsWin10Value4);

		dartsWin13Value1 = (TextView) findViewById(R.id.tvDartsWin13Value1);
		dartsWin13Value2 = (TextView) findViewById(R.id.tvDartsWin13Value2);
		dartsWin13Value3 = (TextView) findViewById(R.id.tvDartsWin13Value3);
		dartsWin13Value4 = (TextView) findViewById(R.id.tvDartsWin13Value4);

		dartsWin16Value1 = (TextView) findViewById(R.id.tvDartsWin16Value1);
		dartsWin16Value2 = (TextView) findViewById(R.id.tvDartsWin16Value2);
		dartsWin16Value3 = (TextView) findViewById(R.id.tvDartsWin16Value3);
		dartsWin16Value4 = (TextView) findViewById(R.id.tvDartsWin16Value4);

		dartsWin19Value1 = (TextView) findViewById(R.id.tvDartsWin19Value1);
		dartsWin19Value2 = (TextView) findViewById(R.id.tvDartsWin19Value2);
		dartsWin19Value3 = (TextView) findViewById(R.id.tvDartsWin19Value3);
		dartsWin19Value4 = (TextView) findViewById(R.id.tvDartsWin19Value4);

		dartsWin22Value1 = (TextView) findViewById(R.id.tvDartsWin22Value1);
		dartsWin22Value2 = (TextView) findViewById(R.id.tvDartsWin22Value2);
		dartsWin22Value3 = (TextView) findViewById(R.id.tvDartsWin22Value3);
		dartsWin22Value4 = (TextView) findViewById(R.id.tvDartsWin22Value4);

		dartsWin25Value1 = (TextView) findViewById(R.id.tvDartsWin25Value1);
		dartsWin25Value2 = (TextView) findViewById(R.id.tvDartsWin25Value2);
		dartsWin25Value3 = (TextView) findViewById(R.id.tvDartsWin25Value3);
		dartsWin25Value4 = (TextView) findViewById(R.id.tvDartsWin25Value4);

		dartsWin28Value1 = (TextView) findViewById(R.id.tvDartsWin28Value1);
		dartsWin28Value2 = (TextView) findViewById(R.id.tvDartsWin28Value2);
		dartsWin28Value3 = (TextView) findViewById(R.id.tvDartsWin28Value3);
		dartsWin28Value4 = (TextView) findViewById(R.id.tvDartsWin28Value4);

		dartsWin31Value1 = (TextView) findViewById(R.id.tvDartsWin31Value1);
		dartsWin31Value2 = (TextView) findViewById(R.id.tvDartsWin31Value2);
		dartsWin31Value3 = (TextView) findViewById(R.id.tvDartsWin31Value3);
		dartsWin31Value4 = (TextView) findViewById(R.id.tvDartsWin31Value4);

	}

	/**
	 * Gets the default database instance and the match reference only if they are not already set,
	 * so calling it again changes nothing. Any exception is printed and swallowed, which leaves
	 * the fields null for the caller to deal with.
	 */
	private void initDatabase() {
		try {
			if (database == null) {
				database = FirebaseDatabase.getInstance();
			}
			if (matchesRef == null) {
				matchesRef = database.getReference("match");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the web page of the current match, keyed by matchKey.
	 */
	private void onOpenLinkClicked(View view) {
		openMatchLink();
	}

	/**
	 * Both band buttons save the choice as well as applying it, so it carries over to the next
	 * statistics screen.
	 */
	private void on171Clicked(View view) {
		setStatHighscore(171, true);
	}

	private void on180Clicked(View view) {
		setStatHighscore(180, true);
	}

	/**
	 * The task result is not inspected, so the screen is marked logged out and closed whether or
	 * not sign-out succeeded.
	 */
	private void onSignOutComplete(Task task) {
		setLoggedIn(false);
		invalidateOptionsMenu();
		finish();
	}

	/**
	 * Fills matchKey into a formatted string resource and hands the URL to whichever app handles
	 * ACTION_VIEW. startActivity throws ActivityNotFoundException if no app can handle it.
	 */
	private void openMatchLink() {
		String url = getString(R.string.dartsassist_match_link, matchKey);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * Opens the controller's share dialog, passing through the runtime permission check on newer
	 * Android versions.
	 */
	private void onShareClicked(View view) {
		// Until the match has loaded there is nothing to share.
		if (match == null) return;

		// From Android 6 (API 23) on, permissions are granted at run time, so the dialog opens
		// only when every entry of permissionsList is already granted; otherwise this tap only
		// asks for them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasPermissions(this, permissionsList)) {

				// Android returns this request code with the permission result so the answer can
				// be matched to this request.
				int PERMISSION_ALL = 112;
				requestPermissions(permissionsList, PERMISSION_ALL);
			}
			else {
				match.showShareDialog();
			}
		}
		else{
			match.showShareDialog();
		}

	}

	/**
	 * Signs out, then onSignOutComplete marks the activity logged out, refreshes the menu and
	 * closes the screen.
	 */
	@Override
	public void startLogout() {
		AuthUI
				.getInstance()
				.signOut(this)
				.addOnCompleteListener(task -> onSignOutComplete(task));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);
		// Cleared so that share, paging and band pushes do nothing until the first snapshot builds
		// a controller.
		match = null;
		Intent intent = getIntent();
		intent.getStringExtra("com.dorravia.dartsscoreboard.MATCH_NAME");
		// Selects the match node read below; the listener registration depends on it.
		matchKey = intent.getStringExtra("com.dorravia.dartsscoreboard.MATCH_KEY");

		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		// Enables the toolbar's up arrow, which arrives as android.R.id.home in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Both calls must come before the listener: initDatabase supplies database, and bindViews
		// supplies the cells every Player writes to.
		initDatabase();
		bindViews();

		// restore former settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// 180 is used when no choice has been saved yet.
		statHighscore = prefs.getInt("pref_stathighscore", 180);
		// false because restoring must neither re-save the value nor touch match, which is still
		// null here.
		setStatHighscore(statHighscore, false);

		// If initDatabase failed, database is still null here, and the resulting exception is
		// shown as a toast instead of closing the screen.
		try {
			// load the match node by its key
			database
					.getReference("match")
					.child(matchKey)
					.addValueEventListener(new ValueEventListener() {
				// addValueEventListener delivers the current value once and again after each
				// change, so this method rebuilds the controller and all players every time. It
				// runs later as a callback, so exceptions thrown here are not caught by the
				// surrounding try.
				@Override
				public void onDataChange(DataSnapshot matchSnapshot) {
					// getValue returns null for an absent child, so every read written as
					// getValue().toString() requires that child to exist.
					String matchUnitString = matchSnapshot.child("matchtype").getValue().toString();
					// Decides below whether the checkout rows are shown and is passed to every
					// Player.
					boolean includeDoubleAttempts = parseBoolean(matchSnapshot.child("includedoubleattempts").getValue());
					// A start score of zero or below leaves the heading as the layout set it.
					int matchScore = parseInt(matchSnapshot.child("startscore").getValue());
					if (matchScore > 0) {
						statisticTitle.setText(Integer.toString(matchScore));
					}

					// Only the exact text SETS selects a sets match; LEGS or any other text is
					// treated as a legs match.
					MatchUnit matchUnit = (matchUnitString.equals("SETS") ? MatchUnit.SETS : MatchUnit.LEGS);
					LimitType limitType = LimitType.UNLIMITED;

					StatisticsActivity statsActivity = StatisticsActivity.this;
					// A new controller per snapshot replaces the previous one. The players are
					// added to it one by one in the loop below.
					match = new MatchController("", false, null, 2, null, matchScore, matchUnit, limitType, 3, 3, 2, includeDoubleAttempts,
							statsActivity, statsActivity, null, null, null, null, null);

					// 1-based slot that picks which column of cells the next Player writes to.
					int counter = 1;
					Player stats = null;
					// Set to 1 once any player has a recorded worst leg average; it drives the
					// worst-leg row after the loop.
					int hasWorstLegAverage = 0;
					// Keyed by slot, so iterating its values later visits players in column order.
					Map<Integer, Player> players = new TreeMap<>();

					// Player nodes are taken in the snapshot's child order: the first becomes
					// column 1, the second column 2, and so on.
					for (DataSnapshot playerSnapshot : matchSnapshot.child("players").getChildren()) {
						String name = playerSnapshot.child("playername").getValue().toString();

						if (counter == 1) {
							stats = new Player(statsActivity, matchUnit, name, "", matchScore, false,-1, 0, 180,
									null, null, null, handicap1, null, null, null, null, null, playerName1,
									sets1, legs1, null, null, null, null, bestLegAverage1, worstLegAverage1, null, null,
									null,  matchAverage1, scoringDartsAverage1, firstNineAverage1, highScore1, highCheckout1,
									averageCheckout1, totalThrows1, number60Value1, number80Value1, number100Value1, number140Value1,
									number180Value1, bestLeg1, averageLegWonLength1, checkoutPercentage1, checkouts1, legsWonTotal1,
									numOuts50Value1, numOuts100Value1, breaks1, dartsWin9Value1, dartsWin10Value1, dartsWin13Value1,
									dartsWin16Value1, dartsWin19Value1, dartsWin22Value1, dartsWin25Value1, dartsWin28Value1,
									dartsWin31Value1, false, 1, 2, includeDoubleAttempts);

						} else if (counter == 2) {
							stats = new Player(statsActivity, matchUnit, name, "", matchScore, false,-1, 0, 180,
									null, null, null, handicap2, null, null, null, null, null, playerName2,
									sets2, legs2, null, null, null, null, bestLegAverage2, worstLegAverage2, null, null,
									null,  matchAverage2, scoringDartsAverage2, firstNineAverage2, highScore2, highCheckout2,
									averageCheckout2, totalThrows2, number60Value2, number80Value2, number100Value2, number140Value2,
									number180Value2, bestLeg2, averageLegWonLength2, checkoutPercentage2, checkouts2, legsWonTotal2,
									numOuts50Value2, numOuts100Value2, breaks2, dartsWin9Value2, dartsWin10Value2, dartsWin13Value2,
									dartsWin16Value2, dartsWin19Value2, dartsWin22Value2, dartsWin25Value2, dartsWin28Value2,
									dartsWin31Value2, false, 1, 2, includeDoubleAttempts);

						} else if (counter == 3) {
							stats = new Player(statsActivity, matchUnit, name, "", matchScore, false,-1, 0, 180,
									null, null, null, handicap3, null, null, null, null, null, playerName3,
									sets3, legs3, null, null, null, null, bestLegAverage3, worstLegAverage3, null, null,
									null,  matchAverage3, scoringDartsAverage3, firstNineAverage3, highScore3, highCheckout3,
									averageCheckout3, totalThrows3, number60Value3, number80Value3, number100Value3, number140Value3,
									number180Value3, bestLeg3, averageLegWonLength3, checkoutPercentage3, checkouts3, legsWonTotal3,
									numOuts50Value3, numOuts100Value3, breaks3, dartsWin9Value3, dartsWin10Value3, dartsWin13Value3,
									dartsWin16Value3, dartsWin19Value3, dartsWin22Value3, dartsWin25Value3, dartsWin28Value3,
									dartsWin31Value3, false, 1, 2, includeDoubleAttempts);

						} else if (counter == 4) {
							stats = new Player(statsActivity, matchUnit, name, "", matchScore, false,-1, 0, 180,
									null, null, null, handicap4, null, null, null, null, null, playerName4,
									sets4, legs4, null, null, null, null, bestLegAverage4, worstLegAverage4, null, null,
									null,  matchAverage4, scoringDartsAverage4, firstNineAverage4, highScore4, highCheckout4,
									averageCheckout4, totalThrows4, number60Value4, number80Value4, number100Value4, number140Value4,
									number180Value4, bestLeg4, averageLegWonLength4, checkoutPercentage4, checkouts4, legsWonTotal4,
									numOuts50Value4, numOuts100Value4, breaks4, dartsWin9Value4, dartsWin10Value4, dartsWin13Value4,
									dartsWin16Value4, dartsWin19Value4, dartsWin22Value4, dartsWin25Value4, dartsWin28Value4,
									dartsWin31Value4, false, 1, 2, includeDoubleAttempts);

						} else {
							stats = null;
						}

						//reading playerstatistics from firebase

						int playerhandicap = parseInt(playerSnapshot.child("handicap").getValue());
						// A stored handicap of -1 is turned into 0 before it reaches restoreState.
						if (playerhandicap == -1) playerhandicap = 0;
						// Fields read with Integer.parseInt or Float.parseFloat on toString must
						// be present and numeric. The other fields go through the inherited parse
						// helpers instead.
						int playersets = Integer.parseInt(playerSnapshot.child("sets").getValue().toString());
						int playerlegs = Integer.parseInt(playerSnapshot.child("legs").getValue().toString());
						float playermatchaverage = Float.parseFloat(playerSnapshot.child("matchaverage").getValue().toString());
						float playerscoringdartsaverage = parseFloat(playerSnapshot.child("scoringdartsaverage").getValue());
						float playerbestlegaverage = Float.parseFloat(playerSnapshot.child("bestlegaverage").getValue().toString());
						float playerworstlegaverage = parseFloat(playerSnapshot.child("worstlegaverage").getValue());
						// hasWorstLegAverage is only ever raised, never reset. One player with a worst leg
						// average above -1 is enough to show the worst-leg row for everyone. -1
						// here means no value was recorded.
						if (playerworstlegaverage > -1) hasWorstLegAverage = 1;
						float playerFirst9average = Float.parseFloat(playerSnapshot.child("first9average").getValue().toString());
						int playerdoubleattempts = parseInt(playerSnapshot.child("doubleattempts").getValue());
						int playerlegswontotal = Integer.parseInt(playerSnapshot.child("legswontotal").getValue().toString());
						int playerbestleg = Integer.parseInt(playerSnapshot.child("bestleg").getValue().toString());
						int playerdartstowinaverage = Integer.parseInt(playerSnapshot.child("dartstowinaverage").getValue().toString());
						int playerhighestscore = Integer.parseInt(playerSnapshot.child("highestscore").getValue().toString());
						int playerhighestcheckout = Integer.parseInt(playerSnapshot.child("highestcheckout").getValue().toString());
						int playeraveragecheckout = Integer.parseInt(playerSnapshot.child("averagecheckout").getValue().toString());
						int playernumouts50 = Integer.parseInt(playerSnapshot.child("numouts50").getValue().toString());
						int playernumouts100 = Integer.parseInt(playerSnapshot.child("numouts100").getValue().toString());
						int playerbreaks = Integer.parseInt(playerSnapshot.child("breaks").getValue().toString());
						int playertotalthrows = Integer.parseInt(playerSnapshot.child("totalthrows").getValue().toString());
						// Counts are read for both band sets, 51/71/91/131/171 and
						// 60/80/100/140/180, so either band choice can be shown from the same
						// stored data.
						int playernum51 = parseInt(playerSnapshot.child("num51").getValue());
						int playernum60 = parseInt(playerSnapshot.child("num60").getValue());
						int playernum71 = parseInt(playerSnapshot.child("num71").getValue());
						int playernum80 = parseInt(playerSnapshot.child("num80").getValue());
						int playernum91 = parseInt(playerSnapshot.child("num91").getValue());
						int playernum100 = parseInt(playerSnapshot.child("num100").getValue());
						int playernum131 = parseInt(playerSnapshot.child("num131").getValue());
						int playernum140 = parseInt(playerSnapshot.child("num140").getValue());
						int playernum171 = parseInt(playerSnapshot.child("num171").getValue());
						int playernum180 = parseInt(playerSnapshot.child("num180").getValue());

						ArrayList<Integer> playerdartstowinlist = new ArrayList<Integer>();
						// Firebase returns integer arrays as lists of Long, hence the cast; each
						// value is narrowed to int. A missing child yields null and leaves the
						// list empty.
						ArrayList<Long> playerdartstowinlistLong = (ArrayList<Long>)playerSnapshot.child("dartstowin").getValue();
						if (playerdartstowinlistLong != null) {
							for (long val : playerdartstowinlistLong) {
								playerdartstowinlist.add((int) val);
							}
						}
						ArrayList<Integer> playercheckoutlist = new ArrayList<Integer>();
						ArrayList<Long> playercheckoutlistLong = (ArrayList<Long>)playerSnapshot.child("checkouts").getValue();
						if (playercheckoutlistLong != null) {
							for (long val : playercheckoutlistLong) {
								playercheckoutlist.add((int) val);
							}
						}

						// The current statHighscore is passed along, so the score-band rows are
						// filled for the band chosen when the snapshot arrives.
						stats.restoreState(statHighscore,
								playerhandicap, playersets, playerlegs, playerbestlegaverage, playerworstlegaverage, playermatchaverage, playerscoringdartsaverage, playerFirst9average,
								playerdoubleattempts, playerlegswontotal, playerbestleg, playerdartstowinaverage, playerhighestscore, playerhighestcheckout,
								playeraveragecheckout, playernumouts50, playernumouts100, playerbreaks, playertotalthrows,
								playernum51, playernum60, playernum71, playernum80, playernum91,
								playernum100, playernum131, playernum140, playernum171, playernum180, playerdartstowinlist, playercheckoutlist);
						// Writes the restored numbers into this player's cells.
						stats.updateViews();
						// Stored both in the local map, used for the legs check below, and in the
						// controller, which the handicap check and paging read.
						players.put(counter, stats);
						match.addPlayer(stats);
						counter++;
					}

					// After a load, previous starts hidden and next appears only when there are
					// more than two players to page to.
					previousButton.setVisibility(View.GONE);
					if (match.getPlayers().size() > 2){
						nextButton.setVisibility(View.VISIBLE);
					}
					else{
						nextButton.setVisibility(View.GONE);
					}

					if (hasWorstLegAverage == 1){
							worstLegAverageLayout.setVisibility(View.VISIBLE);
					}
					else{
						worstLegAverageLayout.setVisibility(View.GONE);
					}

					// hide/show rows of match/sets/legs here depending on MatchUnit
					boolean hasLegs = false;
					// In a sets match the sets row is shown and the legs row appears only if some
					// player has a leg count above zero. Example: legs 0 and 0 hide it, while legs
					// 0 and 2 show it. In a legs match the sets row is hidden and the legs row
					// always shows.
					if (matchUnit != MatchUnit.LEGS) {
						setsLayout.setVisibility(View.VISIBLE);
						// check all players for any legs won, activate legs layout then
						for (Player player : players.values()) {
							if (player.getLegs() > 0) {
								hasLegs = true;
								break;
							}
						}
					}
					else {
						setsLayout.setVisibility(View.GONE);
						hasLegs = true;
					}
					if (hasLegs) {
						legsLayout.setVisibility(View.VISIBLE);
					}
					else {
						legsLayout.setVisibility(View.GONE);
					}
					// The handicap row is only ever hidden here and never set visible, so when
					// some player has a handicap it keeps the visibility the layout gives it.
					if (!match.hasAnyHandicap()) {
						handicapLayout.setVisibility(View.GONE);
					}
					// Checkout percentage and checkout counts are shown only for matches that
					// recorded double attempts.
					if (includeDoubleAttempts) {
						checkoutPercentageLayout.setVisibility(View.VISIBLE);
						checkoutsLayout.setVisibility(View.VISIBLE);
					}
					else if (!includeDoubleAttempts) {
						checkoutPercentageLayout.setVisibility(View.GONE);
						checkoutsLayout.setVisibility(View.GONE);
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError){}
			});
		}catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The up arrow closes this screen; every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// close this activity and return to the previous activity (if there is any)
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pages the columns two at a time, in the order getPlayers().values() returns the players.
	 * previous shows slots 1 and 2. next shows the last two, the slots whose counter is above size
	 * minus 2: with 4 players that is 3 and 4, with 3 players 2 and 3. Taps before the match loads
	 * do nothing.
	 */
	public void statsButtonPressed(View view) {
		if (match != null) {
			// hide all but 2 players stats and show according buttons
			if (view == previousButton) {
				int counter = 1;
				for (Player playerStats : match.getPlayers().values()) {
					if (counter < 3) {
						// hasAnyHandicap is passed to every setVisibility call, so each player's
						// visibility update also knows whether any handicap exists in the match.
						playerStats.setVisibility(View.VISIBLE, match.hasAnyHandicap());
					}
					else {
						playerStats.setVisibility(View.GONE, match.hasAnyHandicap());
					}
					counter++;
				}
				// After going back to the first page only next is offered, and after moving
				// forward only previous is offered.
				previousButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.VISIBLE);
			}
			else if (view == nextButton){
				int counter = 1;
				for (Player playerStats : match.getPlayers().values()) {
					if (counter > (match.getPlayers().size() - 2)) {
						playerStats.setVisibility(View.VISIBLE, match.hasAnyHandicap());
					}
					else {
						playerStats.setVisibility(View.GONE, match.hasAnyHandicap());
					}
					counter++;
				}
				previousButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.GONE);
			}
		}
	}

}
