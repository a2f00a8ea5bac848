/*
 * Sets up a darts match before it starts: the game type, start score, leg or set play, match
 * length, legs per set, checkout method, bull option, screen mode, and up to four players. Each
 * choice is committed at once to the default shared preferences through one editor, and onCreate
 * reads them all back. Players live in a TreeMap keyed by slot, and every add or removal goes
 * through savePlayers, which renumbers, persists and redraws. Friends arrive from asynchronous
 * Firebase reads and feed the player dialog. Starting a match picks the next activity from game
 * type and player count.
 */
package com.dorravia.dartsscoreboard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.dorravia.dartsscoreboard.MatchMulti;
import com.dorravia.dartsscoreboard.R;

import app.scoreboard.AuthBaseActivity;

import listener.AddPlayerClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import app.darts.match.GamePlayer;
import app.darts.match.Participant;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Relies on the base activity for userRef, userFriendRef, loggedIn, nickname, isNetworkAvailable,
 * showMessage, showSnackbar and parseInt, none of which are declared in this class.
 */
public class NewGameActivity extends AuthBaseActivity {

	/**
	 * Slot number to player. After every savePlayers call the keys run 1..n with no gaps. TreeMap
	 * iteration in key order keeps the row order and the stored slot order the same.
	 */
	private TreeMap<Integer, GamePlayer> players = new TreeMap<Integer, GamePlayer>();
	/**
	 * 0 shows the X01 settings block. 1 and 2 both show the cricket settings block, and
	 * startMatchClick sends both to the same activity.
	 */
	private int gameType = 0;
	/**
	 * The dialog-backed values are 1-based. matchLengthType is 1 unlimited, 2 first to, 3 best of.
	 * throwOut is 1 singles, 2 doubles, 3 triples. screenPref is 1 default, 2 landscape.
	 * legsPerSet runs 2..5 and matchLength is clamped to 1..26.
	 */
	private int startScore, matchLengthType, matchLength, legsPerSet, throwOut, screenPref;
	/**
	 * Equals players.size() after savePlayers; refreshPlayerRows switches on it to decide which
	 * rows are shown.
	 */
	private int numPlayers;
	/**
	 * Either "leg" or "set". The labels treat any value other than "set" as legs.
	 */
	private String matchType;
	private boolean includeBull = true;
	SharedPreferences prefs;
	/**
	 * Single editor used for every write. Each change is followed by commit(), which writes
	 * synchronously, so a value is stored before a match activity starts.
	 */
	SharedPreferences.Editor prefsEditor4;
	private FirebaseAuth firebaseAuth;
	/**
	 * Entries for the friend picker. loadFriendsFromFirebase fills it, and showAddPlayerDialog may
	 * add placeholder entries. A placeholder has an empty key, and confirmAddPlayer refuses any
	 * entry with an empty key.
	 */
	private ArrayList<Participant> friends;
	/**
	 * Friends flagged as blocked in either direction. These never reach the picker.
	 */
	private ArrayList<Participant> blockedFriends;

	private TextView startScoreText, matchTypeLegsText, matchTypeSetsText, matchLengthText, legsPerSetText, throwoutText, screenText;

	private LinearLayout x01SettingsLayout, cricketSettingsLayout;
	private TextView x01Button, cricketButton, tacticsButton;
	private TextView player1NameText, player2NameText, player3NameText, player4NameText, addPlayerText, addPlayersHereText, dummy1Text, dummy2Text, matchLengthTypeText, includeBullYesText, includeBullNoText;
	private ImageView linked1Icon, linked2Icon, linked3Icon, linked4Icon, matchLengthMinusIcon, matchLengthPlusIcon;
	private LinearLayout player1Row,player2Row,player3Row,player4Row;

	/**
	 * ARGB values. The chosen toggle of the leg/set and bull pairs gets the blue highlight and
	 * white text; the other toggle gets near-black text.
	 */
	private final int selectedBackgroundColor = 0xEE00AEEF;
	private final int selectedTextColor = 0xEEFFFFFF;
	private final int unselectedTextColor = 0xFF222222;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_game);

		// Get shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The editor must exist before loadSettings, which can write through it during the
		// screen-mode reset and savePlayers.
		prefsEditor4 = prefs.edit();

		firebaseAuth = FirebaseAuth.getInstance();
		
		// Initialize the View bindings
		initViews();

		// Load settings
		loadSettings();
		// Called after the players are loaded, so the friend callbacks can remove blocked users
		// from the roster. The reads finish after onCreate has returned.
		loadFriendsFromFirebase();

		// Toolbar stuff
		setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
		// The home arrow is handled in onOptionsItemSelected, which finishes the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Looks up every view once and wires its clicks. A player's name and its linked icon both open
	 * the editor for that slot. The delete icons remove that slot, and the add text opens the
	 * editor with slot 0.
	 */
	private void initViews() {

		x01SettingsLayout=(LinearLayout) findViewById(R.id.llX01Settings);
		cricketSettingsLayout=(LinearLayout) findViewById(R.id.llCricketSettings);
		x01Button=(TextView) findViewById(R.id.btnX01);
		x01Button.setOnClickListener(view -> onX01Click(view));
		cricketButton=(TextView) findViewById(R.id.btnCricket);
		cricketButton.setOnClickListener(view -> onCricketClick(view));
		tacticsButton=(TextView) findViewById(R.id.btnTactics);
		tacticsButton.setOnClickListener(view -> onTacticsClick(view));
		player1Row=(LinearLayout) findViewById(R.id.llPlayer1Name);
		player2Row=(LinearLayout) findViewById(R.id.llPlayer2Name);
		player3Row=(LinearLayout) findViewById(R.id.llPlayer3Name);
		player4Row=(LinearLayout) findViewById(R.id.llPlayer4Name);
		player1NameText=(TextView) findViewById(R.id.tvPlayer1Name);
		player1NameText.setOnClickListener(view -> onPlayer1NameClick(view));
		player2NameText=(TextView) findViewById(R.id.tvPlayer2Name);
		player2NameText.setOnClickListener(view -> onPlayer2NameClick(view));
		player3NameText=(TextView) findViewById(R.id.tvPlayer3Name);
		player3NameText.setOnClickListener(view -> onPlayer3NameClick(view));
		player4NameText=(TextView) findViewById(R.id.tvPlayer4Name);
		player4NameText.setOnClickListener(view -> onPlayer4NameClick(view));
		addPlayersHereText=(TextView) findViewById(R.id.tvAddPlayersHere);
		dummy1Text=(TextView) findViewById(R.id.tvPlayerDummy1);
		dummy2Text=(TextView) findViewById(R.id.tvPlayerDummy2);
		linked1Icon=(ImageView) findViewById(R.id.ivLinked1);
		linked1Icon.setOnClickListener(view -> onLinked1Click(view));
		linked2Icon=(ImageView) findViewById(R.id.ivLinked2);
		linked2Icon.setOnClickListener(view -> onLinked2Click(view));
		linked3Icon=(ImageView) findViewById(R.id.ivLinked3);
		linked3Icon.setOnClickListener(view -> onLinked3Click(view));
		linked4Icon=(ImageView) findViewById(R.id.ivLinked4);
		linked4Icon.setOnClickListener(view -> onLinked4Click(view));
		findViewById(R.id.ivDeletePlayer1).setOnClickListener(view -> onDeletePlayer1Click(view));
		findViewById(R.id.ivDeletePlayer2).setOnClickListener(view -> onDeletePlayer2Click(view));
		findViewById(R.id.ivDeletePlayer3).setOnClickListener(view -> onDeletePlayer3Click(view));
		findViewById(R.id.ivDeletePlayer4).setOnClickListener(view -> onDeletePlayer4Click(view));
		addPlayerText=(TextView) findViewById(R.id.tvAddPlayer);
		addPlayerText.setOnClickListener(view -> onAddPlayerClick(view));
		startScoreText=(TextView) findViewById(R.id.tvStartScoreValue);
		findViewById(R.id.llStartScore).setOnClickListener(view -> onStartScoreClick(view));
		matchTypeLegsText=(TextView) findViewById(R.id.tvMatchTypeLegs);
		matchTypeLegsText.setOnClickListener(this::matchTypeClick);
		matchTypeSetsText=(TextView) findViewById(R.id.tvMatchTypeSets);
		matchTypeSetsText.setOnClickListener(this::matchTypeClick);
		findViewById(R.id.llMatchLengthType).setOnClickListener(this::matchLengthTypeClick);
		matchLengthTypeText=(TextView) findViewById(R.id.tvMatchLengthTypeValue);
		matchLengthText=(TextView) findViewById(R.id.tvMatchLengthValue);
		findViewById(R.id.llMatchLengthMinus).setOnClickListener(view -> onMatchLengthMinusClick(view));
		matchLengthMinusIcon=(ImageView) findViewById(R.id.ivMatchLengthMinus);
		findViewById(R.id.llMatchLengthPlus).setOnClickListener(view -> onMatchLengthPlusClick(view));
		matchLengthPlusIcon=(ImageView) findViewById(R.id.ivMatchLengthPlus);
		findViewById(R.id.llScreenValue).setOnClickListener(this::screenClick);
		screenText=(TextView) findViewById(R.id.tvScreenValue);
		findViewById(R.id.llLegsToWinSet).setOnClickListener(this::legsPerSetClick);
		findViewById(R.id.llThrowoutMethod).setOnClickListener(this::throwoutClick);
		legsPerSetText=(TextView) findViewById(R.id.tvLegsPerSetValue);
		throwoutText=(TextView) findViewById(R.id.tvThrowoutMethodValue);
		includeBullYesText=(TextView) findViewById(R.id.tvIncludeBullYes);
		includeBullYesText.setOnClickListener(this::includeBullClick);
		includeBullNoText=(TextView) findViewById(R.id.tvIncludeBullNo);
		includeBullNoText.setOnClickListener(this::includeBullClick);
		findViewById(R.id.llStartMatch).setOnClickListener(this::startMatchClick);
	}

	/**
	 * Builds friends and blockedFriends from the signed-in user's friend node. Nothing is read
	 * when offline or signed out, so on the first call both lists stay empty. Every exception is
	 * swallowed, so a failed read leaves the lists as they were.
	 */
	private void loadFriendsFromFirebase() {
		try {
			if (blockedFriends == null){
				blockedFriends = new ArrayList<Participant>();
			}
			if (friends == null){
				friends = new ArrayList<Participant>();

			}
			//Load the friends from Firebase onto the local list
			if (isNetworkAvailable()) {
				if(firebaseAuth.getCurrentUser() != null){
					if(firebaseAuth.getCurrentUser().getUid() != null){ 
						ValueEventListener loadfriendlist = new ValueEventListener() {

							@Override
							public void onCancelled(DatabaseError databaseError) {
							}

							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								// Clearing first stops a repeated read from duplicating entries.
								friends.clear();

								// With no friend children the list stays empty, and
								// showAddPlayerDialog later turns that into a no-friends entry.
								if(dataSnapshot.getChildrenCount() > 0){
									// Header entry with an empty key. compareFriendEntries sorts
									// it first, and confirmAddPlayer refuses it as a selection.
									friends.add(new Participant("", getString(R.string.select_friend), "", false, false));
									for (DataSnapshot friend : dataSnapshot.getChildren()) {
										try{
											// Each child key is a friend's uid. blockedme and
											// blocked stay false when the value is missing or is
											// not a boolean, because a failed cast is ignored.
											boolean blockedme = false, blocked = false;
											if(friend.child("blockedme").exists()){
												try{ blockedme = (boolean) friend.child("blockedme").getValue();}catch(Exception e){}
											}
											if(friend.child("blocked").exists()){
												try{ blocked = (boolean) friend.child("blocked").getValue();}catch(Exception e){}
											}
											// Copied to final locals so the inner listener can
											// capture them.
											final boolean iamblocked = blockedme, ihaveblocked = blocked;
											//Retrieve the username of the friend with this particular UID
											userRef.child(friend.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {

												@Override
												public void onCancelled(DatabaseError databaseError) {
												}

												@Override
												public void onDataChange(DataSnapshot dataSnapshot) {
													try{
														// Needs both nickname and email. If either is
														// missing, getValue() returns null, toString throws,
														// and this friend is skipped. These inner reads can
														// finish in any order, so the list stays unsorted
														// until the dialog sorts it.
														Participant tempFriend = new Participant(dataSnapshot.getKey(), dataSnapshot.child("nickname").getValue().toString(), dataSnapshot.child("email").getValue().toString(), iamblocked, ihaveblocked);
														// A block in either direction also removes that uid
														// from the current players, and removePlayersByUid
														// saves and redraws the roster.
														if(ihaveblocked || iamblocked){
															blockedFriends.add(tempFriend);
															removePlayersByUid(tempFriend.getKey());
														}else{
															friends.add(tempFriend);
														}
													}catch(Exception e){
													}
												}
											});
										}catch(Exception e){ 
										}
									}}
							}};
							// A single read of the user's friend node. The listener was never added
							// to the parent node, so removing it there changes nothing.
							userFriendRef.child(firebaseAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(loadfriendlist);
							userFriendRef.removeEventListener(loadfriendlist);
					}}}
		}catch(Exception e){
		}
	}

	/**
	 * Reads each setting with its default, then redraws every label. loadPlayersFromPrefs needs
	 * numPlayers first, and the match-type and length labels need matchType and matchLength to be
	 * set.
	 */
	private void loadSettings() {
		gameType = prefs.getInt("pref_gametype", 0);
		updateGameTypeButtons();

		// getInt throws ClassCastException if the key holds another type, and that case counts as
		// no players.
		try{numPlayers = prefs.getInt("pref_numplayers", 0);}catch(Exception e){numPlayers = 0;}

		// Stored as a string because onStartScoreSelected writes the string from the array. The
		// default is 501.
		startScore = Integer.parseInt(prefs.getString("pref_startscore", "501"));

		matchType = prefs.getString("pref_matchtype", "leg");

		matchLengthType = prefs.getInt("pref_matchlengthtype", 1);

		matchLength = prefs.getInt("pref_matchlength", 3);

		legsPerSet = prefs.getInt("pref_legsperset", 3);		

		throwOut =  prefs.getInt("pref_checkout", 2);

		includeBull = prefs.getBoolean("pref_includebull", true);

		screenPref = prefs.getInt("pref_screenpref", 1);
		String basicRemoved = prefs.getString("pref_basicremoved", "no");
		// One-time reset. When the stored mode is 2 and the flag is still "no", the mode becomes 1
		// and the flag becomes "yes". A 2 chosen after that is kept on later runs.
		if(screenPref==2 && basicRemoved.equals("no")){
			screenPref = 1;
			prefsEditor4.putString("pref_basicremoved", "yes");
			prefsEditor4.putInt("pref_screenpref", screenPref);
			prefsEditor4.commit();
		}

		startScoreText.setText(Integer.toString(startScore));

		loadPlayersFromPrefs();
		updateMatchTypeButtons();
		updateMatchLengthTypeLabel();
		updateMatchLengthLabel();
		updateScreenLabel();
		updateLegsPerSetLabel();
		updateCheckoutLabel();
		updateIncludeBullButtons();
	}

	/**
	 * Rebuilds players from the stored slots, up to numPlayers. A slot with an empty uid is always
	 * kept. A linked slot is kept only when loggedIn is set and the network is available.
	 */
	private void loadPlayersFromPrefs() {
		String player1 = prefs.getString("pref_player1", "");
		String player2 = prefs.getString("pref_player2", "");
		String player3 = prefs.getString("pref_player3", "");
		String player4 = prefs.getString("pref_player4", "");
		String player1ID = prefs.getString("pref_player1id", "");
		String player2ID = prefs.getString("pref_player2id", "");
		String player3ID = prefs.getString("pref_player3id", "");
		String player4ID = prefs.getString("pref_player4id", "");
		long bot1ID = prefs.getLong("pref_bot1id", -1);
		long bot2ID = prefs.getLong("pref_bot2id", -1);
		long bot3ID = prefs.getLong("pref_bot3id", -1);
		long bot4ID = prefs.getLong("pref_bot4id", -1);
		int handicap1 = prefs.getInt("pref_handicap1", 0);
		int handicap2 = prefs.getInt("pref_handicap2", 0);
		int handicap3 = prefs.getInt("pref_handicap3", 0);
		int handicap4 = prefs.getInt("pref_handicap4", 0);

		// next free position; skipped players leave no gap
		int count = 1;
		// Example: numPlayers is 3 and slot 2 is linked while offline. Slot 1 goes to key 1, slot
		// 3 goes to key 2, and count ends at 3. Values of i above 4 match no case and add nothing.
		if (numPlayers > 0)
			for (int i = 1; i <= numPlayers; i++) {
				switch (i) {

				case 1:
					//if not linked, then just add
					if (player1ID.equals("")) {
						players.put(count, new GamePlayer(player1, player1ID, bot1ID, handicap1));
						count++;
					}

					//if linked, but not logged in or no network, do not add
					else if (loggedIn && isNetworkAvailable()) {
						players.put(count, new GamePlayer(player1, player1ID, bot1ID, handicap1));
						count++;
					}
					//else leave out of collection.
					break; 

				case 2:
					if (player2ID.equals("")) {
						players.put(count, new GamePlayer(player2, player2ID, bot2ID, handicap2));
						count++;
					}

					//if linked, but not logged in or no network, do not add
					else if (loggedIn && isNetworkAvailable()) {
						players.put(count, new GamePlayer(player2, player2ID, bot2ID, handicap2));
						count++;
					}
					//else leave out of collection.
					break; 
				case 3:
					if (player3ID.equals("")) {
						players.put(count, new GamePlayer(player3, player3ID, bot3ID, handicap3));
						count++;
					}

					//if linked, but not logged in or no network, do not add
					else if (loggedIn && isNetworkAvailable()) {
						players.put(count, new GamePlayer(player3, player3ID, bot3ID, handicap3));
						count++;
					}
					//else leave out of collection.
					break; 
				case 4:
					if (player4ID.equals("")) {
						players.put(count, new GamePlayer(player4, player4ID, bot4ID, handicap4));
						count++;
					}

					//if linked, but not logged in or no network, do not add
					else if (loggedIn && isNetworkAvailable()) {
						players.put(count, new GamePlayer(player4, player4ID, bot4ID, handicap4));
						count++;
					}
					//else leave out of collection.
					break; 
				}
			}
		// count is one past the last key used, so after this it equals the number of players kept:
		// 2 in the example above.
		count--;
		numPlayers = count;
		refreshPlayerRows();
		// Writes the compacted roster back, so a dropped linked player is removed from preferences
		// too and pref_numplayers shrinks to match. savePlayers also redraws the rows.
		savePlayers();
	}

	/**
	 * Only 2 means landscape; any other value shows the default label.
	 */
	private void updateScreenLabel() {
		String screen;
		if(screenPref==2)screen = getResources().getString(R.string.screen_landscape);
		else screen = getResources().getString(R.string.screen_default);
		screenText.setText(screen);		
	}

	/**
	 * 1 and 3 have their own labels. 2 and any unexpected value both show doubles.
	 */
	private void updateCheckoutLabel() {
		String throwOutTxt;
		if(throwOut==1)throwOutTxt = getResources().getString(R.string.singles);
		else if(throwOut==3)throwOutTxt = getResources().getString(R.string.triples);
		else throwOutTxt = getResources().getString(R.string.doubles);
		throwoutText.setText(throwOutTxt);
	}

	/**
	 * Removing a key that is not present changes nothing, but savePlayers still runs. Example:
	 * removing 2 from {1:A,2:B,3:C} leaves {1:A,3:C}, which is saved as {1:A,2:C}.
	 */
	private void removePlayerAt(int pos) {
		players.remove(pos);
		savePlayers();
	}
	
	private void onX01Click(View view) {
		setGameType(0);
	}

	private void onCricketClick(View view) {
		setGameType(1);
	}

	private void onLinked4Click(View view) {
		showAddPlayerDialog(4);
	}

	private void onDeletePlayer1Click(View view) {
		removePlayerAt(1);
	}

	private void onDeletePlayer2Click(View view) {
		removePlayerAt(2);
	}

	private void onDeletePlayer3Click(View view) {
		removePlayerAt(3);
	}

	private void onDeletePlayer4Click(View view) {
		removePlayerAt(4);
	}

	/**
	 * Slot 0 means append; addPlayerEntry places the new player after the last one.
	 */
	private void onAddPlayerClick(View view) {
		showAddPlayerDialog(0);
	}

	private void onStartScoreClick(View view) {
		showStartScorePicker();
	}

	/**
	 * Steps down by one. adjustMatchLength clamps the value and ignores the click when the length
	 * is unlimited.
	 */
	private void onMatchLengthMinusClick(View view) {
		adjustMatchLength(-1);
	}

	private void onMatchLengthPlusClick(View view) {
		adjustMatchLength(1);
	}

	private void onTacticsClick(View view) {
		setGameType(2);
	}

	private void onPlayer1NameClick(View view) {
		showAddPlayerDialog(1);
	}

	private void onPlayer2NameClick(View view) {
		showAddPlayerDialog(2);
	}

	private void onPlayer3NameClick(View view) {
		showAddPlayerDialog(3);
	}

	private void onPlayer4NameClick(View view) {
		showAddPlayerDialog(4);
	}

	private void onLinked1Click(View view) {
		showAddPlayerDialog(1);
	}

	private void onLinked2Click(View view) {
		showAddPlayerDialog(2);
	}

	private void onLinked3Click(View view) {
		showAddPlayerDialog(3);
	}

	/**
	 * The list in legsPerSetClick starts at "first to 2", so row 0 gives 2 and row 3 gives 5. The
	 * checked row is read from the list view rather than from which.
	 */
	private void onLegsPerSetSelected(DialogInterface dialog, int which) {
		legsPerSet = ((AlertDialog)dialog).getListView().getCheckedItemPosition() + 2;
		prefsEditor4.putInt("pref_legsperset", legsPerSet);
		prefsEditor4.commit();
		updateLegsPerSetLabel();
		dialog.dismiss();
	}

	/**
	 * Stores the array string itself, which matches how loadSettings parses pref_startscore.
	 */
	private void onStartScoreSelected(DialogInterface dialog, int which) {
		int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
		String[] values = getResources().getStringArray(R.array.startscore);
		startScore = Integer.parseInt(values[selected]);
		prefsEditor4.putString("pref_startscore", values[selected]);
		prefsEditor4.commit();
		updateStartScoreLabel();
		dialog.dismiss();
	}

	/**
	 * Row plus one: unlimited gives 1, first to gives 2, best of gives 3, matching the cases in
	 * updateMatchLengthTypeLabel.
	 */
	private void onMatchLengthTypeSelected(DialogInterface dialog, int which) {
		matchLengthType = ((AlertDialog)dialog).getListView().getCheckedItemPosition() + 1;
		prefsEditor4.putInt("pref_matchlengthtype", matchLengthType);
		prefsEditor4.commit();
		updateMatchLengthTypeLabel();
		dialog.dismiss();
	}

	/**
	 * Static route into the private confirmAddPlayer, taking the add-player dialog's widgets. The
	 * View argument is passed along, but confirmAddPlayer does not read it.
	 */
	public static void addPlayerDialogSubmit(NewGameActivity newGameActivity, CheckBox handiBox, EditText handiText, RadioButton glink, int slot, AlertDialog alert, RadioButton flink, Spinner spfriends, RadioButton blink, Spinner spbot, EditText etNonLinkedName, View v) {
		newGameActivity.confirmAddPlayer(handiBox, handiText, glink, slot, alert, flink, spfriends, blink, spbot, etNonLinkedName, v);
	}

	/**
	 * Row 0 (default) gives 1 and row 1 (landscape) gives 2.
	 */
	private void onScreenSelected(DialogInterface dialog, int which) {
		screenPref = ((AlertDialog)dialog).getListView().getCheckedItemPosition() + 1;
		prefsEditor4.putInt("pref_screenpref", screenPref);
		prefsEditor4.commit();
		updateScreenLabel();
		dialog.dismiss();
	}

	/**
	 * The four show helpers act only when their button becomes checked. The unchecked call for the
	 * previous choice is ignored, so only the newly selected source decides which input is
	 * visible. This helper shows the free-text name.
	 */
	private static void showNameInputOnly(EditText nameInput, Spinner spFriend, Spinner spBot, CompoundButton compoundButton, boolean checked) {
		if(checked){
			nameInput.setVisibility(View.VISIBLE);
			spFriend.setVisibility(View.GONE);
			spBot.setVisibility(View.GONE);
		}
	}

	/**
	 * Linking the current profile needs no input, so the name field and both spinners are hidden.
	 */
	private static void showNoSourceFields(EditText nameInput, Spinner spFriend, Spinner spBot, CompoundButton compoundButton, boolean checked) {
		if(checked){
			nameInput.setVisibility(View.GONE);
			spFriend.setVisibility(View.GONE);
			spBot.setVisibility(View.GONE);
		}
	}

	/**
	 * Friend source: only the friend spinner is visible.
	 */
	private static void showFriendFields(EditText nameInput, Spinner spFriend, Spinner spBot, CompoundButton compoundButton, boolean checked) {
		if(checked){
			nameInput.setVisibility(View.GONE);
			spFriend.setVisibility(View.VISIBLE);
			spBot.setVisibility(View.GONE);
		}
	}

	/**
	 * Dartbot source: only the bot spinner is visible.
	 */
	private static void showDartbotFields(EditText nameInput, Spinner spFriend, Spinner spBot, CompoundButton compoundButton, boolean checked) {
		if(checked){
			nameInput.setVisibility(View.GONE);
			spFriend.setVisibility(View.GONE);
			spBot.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles both directions, so unchecking hides the input again and shows the no-handicap text.
	 */
	private static void toggleHandicapField(TextView noHandicap, EditText handicapInput, CompoundButton compoundButton, boolean checked) {
		if(checked){
			noHandicap.setVisibility(View.GONE);
			handicapInput.setVisibility(View.VISIBLE);
		}else{
			noHandicap.setVisibility(View.VISIBLE);
			handicapInput.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the select-friend header first and orders the rest by String.compareTo. That
	 * comparison is case-sensitive, so "Zoe" sorts before "adam".
	 */
	private int compareFriendEntries(Participant a, Participant b) {
		if(a.getName().equals(getString(R.string.select_friend)))return -1;
		if(b.getName().equals(getString(R.string.select_friend)))return 1;
		return a.getName().compareTo(b.getName());
	}

	/**
	 * Placeholder so that the dialog creates an OK button. Its click handling is replaced after
	 * show().
	 */
	private static void ignoreDialogClick(DialogInterface dialog, int which) {
	}

	/**
	 * Cancel closes the dialog and leaves the players unchanged.
	 */
	private static void dismissDialogOnCancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Validates the dialog and then adds or replaces the player in slot. The handicap is checked
	 * first, then the chosen source. A failed check shows a message and returns before
	 * alert.dismiss(), so the dialog stays open with its input.
	 */
	private void confirmAddPlayer(CheckBox handiBox, EditText handiText, RadioButton glink, int slot, AlertDialog alert, RadioButton flink, Spinner spfriends, RadioButton blink, Spinner spbot, EditText etNonLinkedName, View v) {

		String name = "", uid = "";
		long botid = -1;

		int handicap = 0;
		// When the box is checked, the handicap must be non-empty and between 1 and 1000. When
		// unchecked it is 0, and refreshPlayerRows shows no "(+ n)" suffix.
		if(handiBox.isChecked()){
			if(handiText.getText().toString().isEmpty()){showMessage(getString(R.string.handicap_out_of_range)); return;}
			handicap = parseInt(handiText.getText());
			if(handicap<1||handicap>1000){showMessage(getString(R.string.handicap_out_of_range)); return;}
		}

		// Current profile: uses the signed-in uid and the base activity's nickname.
		if(glink.isChecked()){
			if(firebaseAuth.getCurrentUser()!=null){
				uid = firebaseAuth.getCurrentUser().getUid();
				name = nickname;
			}else{showMessage(getString(R.string.login_to_link_account)); return;}
		}else if(flink.isChecked()){
			if(firebaseAuth.getCurrentUser()!=null){
				try{
					Participant selectedFriend = (Participant)spfriends.getSelectedItem();
					if(selectedFriend.getKey().equals("")){Toast.makeText(this, getString(R.string.select_a_friend_first), Toast.LENGTH_SHORT).show(); return;}
					addPlayerEntry(selectedFriend.getName(), selectedFriend.getKey(), -1, slot, handicap);
					alert.dismiss();
					return;
				}catch(Exception e){}
				Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
				return;
			}else{showMessage(getString(R.string.login_to_link_account)); return;}
		}else if(blink.isChecked()){
			name = spbot.getSelectedItem().toString();
			botid = spbot.getSelectedItemId()+1;
		}else{
			name = etNonLinkedName.getText().toString().trim();
			if(name.length()<3){Toast.makeText(this, getString(R.string.name_minimum_three_characters), Toast.LENGTH_SHORT).show(); return;}
		}		

		addPlayerEntry(name, uid, botid, slot, handicap);	

		alert.dismiss();
	}

	/**
	 * Row plus one: singles 1, doubles 2, triples 3.
	 */
	private void onCheckoutSelected(DialogInterface dialog, int which) {
		throwOut = ((AlertDialog)dialog).getListView().getCheckedItemPosition() + 1;
		prefsEditor4.putInt("pref_checkout", throwOut);
		prefsEditor4.commit();
		updateCheckoutLabel();
		dialog.dismiss();
	}

	/**
	 * Preselects the current start score. A value that is not in the array preselects the first
	 * entry.
	 */
	private void showStartScorePicker() {
		String[] startScoreArray = getResources().getStringArray(R.array.startscore);
		int pos = 0;
		if (Arrays.asList(startScoreArray).contains(Integer.toString(startScore))) {
			pos = Arrays.asList(startScoreArray).indexOf(Integer.toString(startScore));
		} 

		new AlertDialog.Builder(this)
		.setTitle(R.string.startscore)
		.setSingleChoiceItems(R.array.startscore, pos, (dialog, which) -> onStartScoreSelected(dialog, which))
		.setNegativeButton(R.string.cancel, null).show();
	}

	private void removePlayersByUid(String uid) {
		// A copy from the last key down: removePlayerAt renumbers only the players after it.
		for (Map.Entry<Integer, GamePlayer> p: new TreeMap<Integer, GamePlayer>(players).descendingMap().entrySet()){
			// Called from the friend callbacks. Every player whose uid matches is removed, not
			// only the first.
			if(p.getValue().getUid().equals(uid)){
				removePlayerAt(p.getKey());
			}
		}
	}

	/**
	 * Persists the type and redraws the buttons and settings block. The three game-type buttons
	 * pass 0, 1 and 2.
	 */
	private void setGameType(int type) {
		gameType = type;
		prefsEditor4.putInt("pref_gametype", type);
		prefsEditor4.commit();
		updateGameTypeButtons();
	}

	/**
	 * slot 1 to 4 edits that player and prefills it from prefs. 0 adds a new player, and the
	 * fields start empty.
	 */
	private void showAddPlayerDialog(int slot) {
		// The signed-in uid, or empty when signed out. It is compared with the slot's stored uid
		// below.
		String authID;
		if(firebaseAuth.getCurrentUser()!=null)authID = firebaseAuth.getCurrentUser().getUid();
		else authID = "";
		String name = "", uid = "";
		int handicap = 0;
		long botid = -1; 

		if(slot==1){
			name= prefs.getString("pref_player1", "");
			uid = prefs.getString("pref_player1id", "");
			botid = prefs.getLong("pref_bot1id", -1);
			handicap = prefs.getInt("pref_handicap1", 0);
		}else if(slot==2){
			name= prefs.getString("pref_player2", "");
			uid = prefs.getString("pref_player2id", "");
			botid = prefs.getLong("pref_bot2id", -1);
			handicap = prefs.getInt("pref_handicap2", 0);
		}else if(slot==3){
			name= prefs.getString("pref_player3", "");
			uid = prefs.getString("pref_player3id", "");
			botid = prefs.getLong("pref_bot3id", -1);
			handicap = prefs.getInt("pref_handicap3", 0);
		}else if(slot==4){
			name= prefs.getString("pref_player4", "");
			uid = prefs.getString("pref_player4id", "");
			botid = prefs.getLong("pref_bot4id", -1);
			handicap = prefs.getInt("pref_handicap4", 0);
		}
		// True only when both ids are non-empty and equal, so an unlinked slot never counts as the
		// current user.
		boolean isthisyou = (!authID.equals("") && !uid.equals("") && authID.equals(uid));

		// The view is inflated with the app theme, while the dialog itself uses the device's light
		// dialog theme.
		final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper( this, R.style.AppBaseTheme );

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this, android.R.style.Theme_DeviceDefault_Light_Dialog );

		LayoutInflater localInflater = (LayoutInflater)contextThemeWrapper.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View view = localInflater.inflate( R.layout.addplayer, null );
		final EditText etNonLinkedName = view.findViewById(R.id.etGuestPlayerName);
		final RadioButton noProfile = view.findViewById(R.id.rbLinkNoProfile);
		final RadioButton glink = view.findViewById(R.id.rbLinkCurrentProfile);
		final RadioButton flink = view.findViewById(R.id.rbLinkFriend);
		final RadioButton blink = view.findViewById(R.id.rbLinkDartbot);
		final Spinner spfriends = view.findViewById(R.id.spFriendProfile);
		final Spinner spbot = view.findViewById(R.id.spDartbot);
		final CheckBox handiBox = view.findViewById(R.id.cbHandicap);
		final TextView noHandicap = view.findViewById(R.id.tvNoHandicap);
		final EditText handiText = view.findViewById(R.id.etHandicap);

		// These listeners switch which input is visible whenever the source changes; see the
		// static show helpers.
		noProfile.setOnCheckedChangeListener((compoundButton,checked) -> showNameInputOnly(etNonLinkedName, spfriends, spbot, compoundButton, checked));
		glink.setOnCheckedChangeListener((compoundButton, checked) -> showNoSourceFields(etNonLinkedName, spfriends, spbot, compoundButton, checked));
		flink.setOnCheckedChangeListener((compoundButton, checked) -> showFriendFields(etNonLinkedName, spfriends, spbot, compoundButton, checked));
		blink.setOnCheckedChangeListener((compoundButton, checked) -> showDartbotFields(etNonLinkedName, spfriends, spbot, compoundButton, checked));
		handiBox.setOnCheckedChangeListener((compoundButton, checked) -> toggleHandicapField(noHandicap, handiText, compoundButton, checked));

		etNonLinkedName.setText(name);		

		ArrayAdapter<CharSequence> botAdapter = ArrayAdapter.createFromResource(this, R.array.dartbot, android.R.layout.simple_spinner_item);
		botAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		spbot.setAdapter(botAdapter);		

		// Guest is the default source; the checks below may switch to another one.
		noProfile.setChecked(true);

		if (firebaseAuth.getCurrentUser() != null) {
			glink.setEnabled(true);
			// The own-profile option is checked only when this slot already holds the signed-in
			// user.
			glink.setChecked(isthisyou);
			String linktext = getString(R.string.link_profile);
			glink.setText(linktext + ": " + nickname);
			flink.setVisibility(View.VISIBLE);
			// Placeholders are added to the shared friends list itself, each with an empty key,
			// and the spinner is disabled while one is in use.
			if(friends != null){ 
				if(!isNetworkAvailable()){
					Participant nofriends = new Participant("", getString(R.string.internet_required_title), "", false, false);
					if (!friends.contains(nofriends)) friends.add(nofriends);
					spfriends.setEnabled(false);
				}else if(friends.size() == 0){
					Participant nofriends = new Participant("", getString(R.string.no_friends_found), "", false, false);
					friends.add(nofriends);
					spfriends.setEnabled(false);
				}else if(friends.size() == 1 && friends.get(0).getKey().equals("")){
					friends.remove(0);
					Participant nofriends = new Participant("", getString(R.string.no_friends_found), "", false, false);
					friends.add(nofriends);
					spfriends.setEnabled(false);
				}
				// Sorting here puts the header first, because the asynchronous reads add friends
				// in no fixed order.
				Collections.sort(friends, (a, b) -> compareFriendEntries(a, b));
				spfriends.setAdapter(new ArrayAdapter<Participant>(this, android.R.layout.simple_spinner_dropdown_item, friends));
				// For a slot linked to someone else, selects that friend if they are still listed
				// and switches the source to friend. A uid no longer among friends leaves the
				// guest option with the stored name.
				if (!isthisyou) {
					if (!uid.equals("")) {
						int position=0;
						for (Participant friend: friends) {
							if(friend.getKey().equals(uid)){
								spfriends.setSelection(position);
								flink.setChecked(true);
							}
							position++;
						}
					}
				}
			}
		}else{
			// Signed out: only the guest and dartbot sources stay usable.
			glink.setEnabled(false);
			etNonLinkedName.setEnabled(true);
			glink.setText(getString(R.string.login_to_link_account));
			flink.setVisibility(View.GONE);
			spfriends.setVisibility(View.GONE);
		}		
		// Stored bot ids start at 1, so the spinner row is botid minus 1. This check runs after
		// the friend logic, so a bot slot ends with the dartbot option selected.
		if (botid > 0){
			blink.setChecked(true);
			spbot.setSelection((int) (botid-1));
		}

		// Prefills the handicap; the checkbox listener then shows or hides the field.
		if (handicap > 0){
			handiBox.setChecked(true);
			handiText.setText(Integer.toString(handicap));
		}else{
			handiBox.setChecked(false);
		}
		alertDialogBuilder.setView(view);		

		alertDialogBuilder.setTitle(getString(R.string.add_player));

		alertDialogBuilder.setPositiveButton(R.string.ok,(dialogInterface, which)-> ignoreDialogClick(dialogInterface, which))
		.setNegativeButton(R.string.cancel,(dialog,which)-> dismissDialogOnCancel(dialog, which)); 

		// getButton returns the button only once the dialog is shown, so show() must come before
		// the listener is replaced.
		final AlertDialog alert = alertDialogBuilder.create();
		alert.show();

		// replaces the default click handling so the dialog stays open on invalid input
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AddPlayerClickListener(this,handiBox,handiText,glink,slot,alert,flink,spfriends,blink,spbot,etNonLinkedName));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Leaves without starting a match. Every setting has already been committed.
			this.finish();
			return true;
		}else if (item.getItemId() == R.id.menu_info) {
			showInformation();
			return true;

		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// If the menu has no info item, findItem returns null and the resulting exception is
		// ignored.
		try{menu.findItem(R.id.menu_info).setVisible(true);}catch (Exception e) {}
		return true;
	}


	/**
	 * slot 0 appends at size + 1. That is the next free key, because savePlayers keeps keys at
	 * 1..n. Any other value replaces the player in that slot.
	 */
	private void addPlayerEntry(String name, String uid, long botid, int slot, int handicap){
		GamePlayer newPlayer = new GamePlayer(name, uid, botid, handicap);
		int position;
		// Example: with keys {1,2}, slot 0 puts the new player at key 3, while slot 2 replaces the
		// player at key 2.
		if(slot==0)position = players.size()+1;
		else position = slot;
		players.put(position, newPlayer);
		// Saving renumbers the keys, persists them and redraws the rows.
		savePlayers();
	}

	/**
	 * The chosen button gets a black tint at alpha 45. A gameType other than 0, 1 or 2 leaves the
	 * buttons and layouts unchanged.
	 */
	public void updateGameTypeButtons() {
		if (gameType == 0) {
			x01Button.setBackgroundColor(Color.argb(45, 0, 0, 0));
			cricketButton.setBackgroundColor(Color.TRANSPARENT);
			tacticsButton.setBackgroundColor(Color.TRANSPARENT);
			x01SettingsLayout.setVisibility(View.VISIBLE);
			cricketSettingsLayout.setVisibility(View.GONE);
		} else if (gameType == 1) {
			x01Button.setBackgroundColor(Color.TRANSPARENT);
			cricketButton.setBackgroundColor(Color.argb(45, 0, 0, 0));
			tacticsButton.setBackgroundColor(Color.TRANSPARENT);
			x01SettingsLayout.setVisibility(View.GONE);
			cricketSettingsLayout.setVisibility(View.VISIBLE);
		} else if (gameType == 2) {
			x01Button.setBackgroundColor(Color.TRANSPARENT);
			cricketButton.setBackgroundColor(Color.TRANSPARENT);
			tacticsButton.setBackgroundColor(Color.argb(45, 0, 0, 0));
			x01SettingsLayout.setVisibility(View.GONE);
			cricketSettingsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes each player's name into the row for its key, adding " (+ n)" when the handicap is
	 * positive; a handicap of 50 shows as "name (+ 50)". Then it sets row visibility from
	 * numPlayers.
	 */
	private void refreshPlayerRows(){    	

		for(Map.Entry<Integer, GamePlayer> p: players.entrySet()){
			int position = p.getKey();
			int defaultDrawableTint = getResources().getColor(R.color.black); 
			String player = p.getValue().getName();
			if(p.getValue().getHandicap()>0)player = player + " (+ " + p.getValue().getHandicap() + ")";
			switch(position){
			case 1:
				player1NameText.setText(player);
				// A non-empty uid marks a linked profile and takes precedence over a bot id. A bot
				// id other than -1 shows the bot icon. Otherwise the icon is hidden but keeps its
				// space.
				if(!p.getValue().getUid().equals("")){
					linked1Icon.setVisibility(View.VISIBLE);
					linked1Icon.setImageResource(R.drawable.ic_account_circle_black);
					linked1Icon.setColorFilter(defaultDrawableTint);
				}else if(p.getValue().getBotId() != -1){
					linked1Icon.setVisibility(View.VISIBLE);
					linked1Icon.setImageResource(R.drawable.ic_dartbot_black);
					linked1Icon.setColorFilter(defaultDrawableTint);
				}else linked1Icon.setVisibility(View.INVISIBLE);
				break;
			case 2:
				player2NameText.setText(player);
				if(!p.getValue().getUid().equals("")){
					linked2Icon.setVisibility(View.VISIBLE);
					linked2Icon.setImageResource(R.drawable.ic_account_circle_black);
					linked2Icon.setColorFilter(defaultDrawableTint);
				}else if(p.getValue().getBotId() != -1){
					linked2Icon.setVisibility(View.VISIBLE);
					linked2Icon.setImageResource(R.drawable.ic_dartbot_black);
					linked2Icon.setColorFilter(defaultDrawableTint);
				}else linked2Icon.setVisibility(View.INVISIBLE);
				break;
			case 3:
				player3NameText.setText(player);
				if(!p.getValue().getUid().equals("")){
					linked3Icon.setVisibility(View.VISIBLE);
					linked3Icon.setImageResource(R.drawable.ic_account_circle_black);
					linked3Icon.setColorFilter(defaultDrawableTint);
				}else if(p.getValue().getBotId() != -1){
					linked3Icon.setVisibility(View.VISIBLE);
					linked3Icon.setImageResource(R.drawable.ic_dartbot_black);
					linked3Icon.setColorFilter(defaultDrawableTint);
				}else linked3Icon.setVisibility(View.INVISIBLE);
				break;
			case 4:
				player4NameText.setText(player);
				if(!p.getValue().getUid().equals("")){
					linked4Icon.setVisibility(View.VISIBLE);
					linked4Icon.setImageResource(R.drawable.ic_account_circle_black);
					linked4Icon.setColorFilter(defaultDrawableTint);

				}else if(p.getValue().getBotId() != -1){
					linked4Icon.setVisibility(View.VISIBLE);
					linked4Icon.setImageResource(R.drawable.ic_dartbot_black);
					linked4Icon.setColorFilter(defaultDrawableTint);
				}else linked4Icon.setVisibility(View.INVISIBLE);
				break;
			}
		}
		// The dummy texts pad the list when there are fewer than four players. The add text
		// disappears at four, the largest count savePlayers writes to slots. Rows beyond
		// numPlayers are hidden, so text left in them after a removal is not seen.
		switch(numPlayers) {
		case 0:

			addPlayersHereText.setVisibility(View.VISIBLE);
			player1Row.setVisibility(View.GONE);
			player2Row.setVisibility(View.GONE);
			player3Row.setVisibility(View.GONE);
			player4Row.setVisibility(View.GONE);
			addPlayerText.setVisibility(View.VISIBLE);
			dummy1Text.setVisibility(View.VISIBLE);
			dummy2Text.setVisibility(View.VISIBLE);
			break;

		case 1:
			addPlayersHereText.setVisibility(View.GONE);
			player1Row.setVisibility(View.VISIBLE);
			player2Row.setVisibility(View.GONE);
			player3Row.setVisibility(View.GONE);
			player4Row.setVisibility(View.GONE);
			addPlayerText.setVisibility(View.VISIBLE);
			dummy1Text.setVisibility(View.VISIBLE);
			dummy2Text.setVisibility(View.VISIBLE);
			break;

		case 2:
			addPlayersHereText.setVisibility(View.GONE);
			player1Row.setVisibility(View.VISIBLE);
			player2Row.setVisibility(View.VISIBLE);
			player3Row.setVisibility(View.GONE);
			player4Row.setVisibility(View.GONE);
			addPlayerText.setVisibility(View.VISIBLE);
			dummy1Text.setVisibility(View.VISIBLE);
			dummy2Text.setVisibility(View.GONE);
			break;

		case 3:
			addPlayersHereText.setVisibility(View.GONE);
			player1Row.setVisibility(View.VISIBLE);
			player2Row.setVisibility(View.VISIBLE);
			player3Row.setVisibility(View.VISIBLE);
			player4Row.setVisibility(View.GONE);
			addPlayerText.setVisibility(View.VISIBLE);
			dummy1Text.setVisibility(View.GONE);
			dummy2Text.setVisibility(View.GONE);
			break;

		case 4:
			addPlayersHereText.setVisibility(View.GONE);
			player1Row.setVisibility(View.VISIBLE);
			player2Row.setVisibility(View.VISIBLE);
			player3Row.setVisibility(View.VISIBLE);
			player4Row.setVisibility(View.VISIBLE);
			addPlayerText.setVisibility(View.GONE);
			dummy1Text.setVisibility(View.GONE);
			dummy2Text.setVisibility(View.GONE);
			break;

		default:
			Toast.makeText(this, "Something wrong with number of players, do reset",Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private void updateIncludeBullButtons() {
		if(includeBull){
			// Exactly one of the two toggles is highlighted; setBackgroundResource(0) clears the
			// other one's background.
			includeBullYesText.setBackgroundColor(selectedBackgroundColor);
			includeBullYesText.setTextColor(selectedTextColor);
			includeBullNoText.setBackgroundResource(0);
			includeBullNoText.setTextColor(unselectedTextColor);
		}else{
			includeBullYesText.setBackgroundResource(0);
			includeBullYesText.setTextColor(unselectedTextColor);
			includeBullNoText.setBackgroundColor(selectedBackgroundColor);
			includeBullNoText.setTextColor(selectedTextColor);
		}
	}

	/**
	 * Copies players into a new map keyed 1..n in key order and writes the first four to the slot
	 * preferences. Slots above the new count keep their old values, but pref_numplayers limits
	 * what loadPlayersFromPrefs reads back.
	 */
	private void savePlayers(){
		int i = 1;
		TreeMap<Integer, GamePlayer> tempMap = new TreeMap<Integer, GamePlayer>();
		for(Map.Entry<Integer, GamePlayer> p: players.entrySet()){
			GamePlayer player = p.getValue();
			tempMap.put(i, player);
			switch(i){
			case 1:
				prefsEditor4.putString("pref_player1", player.getName());
				prefsEditor4.putString("pref_player1id", player.getUid());
				prefsEditor4.putLong("pref_bot1id", player.getBotId());
				prefsEditor4.putInt("pref_handicap1", player.getHandicap());
				break;

			case 2:
				prefsEditor4.putString("pref_player2", player.getName());
				prefsEditor4.putString("pref_player2id", player.getUid());
				prefsEditor4.putLong("pref_bot2id", player.getBotId());
				prefsEditor4.putInt("pref_handicap2", player.getHandicap());
				break;

			case 3:
				prefsEditor4.putString("pref_player3", player.getName());
				prefsEditor4.putString("pref_player3id", player.getUid());
				prefsEditor4.putLong("pref_bot3id", player.getBotId());
				prefsEditor4.putInt("pref_handicap3", player.getHandicap());
				break;

			case 4:
				prefsEditor4.putString("pref_player4", player.getName());
				prefsEditor4.putString("pref_player4id", player.getUid());
				prefsEditor4.putLong("pref_bot4id", player.getBotId());
				prefsEditor4.putInt("pref_handicap4", player.getHandicap());
				break;

				default:
					break;
			}
			i++;
		}
		// Replacing the map is what keeps keys at 1..n, which addPlayerEntry relies on when it
		// appends at size + 1.
		players = tempMap;
		numPlayers = players.size();
		prefsEditor4.putInt("pref_numplayers", numPlayers);
		prefsEditor4.commit();
		refreshPlayerRows();
	}

	private void updateLegsPerSetLabel() {
		legsPerSetText.setText(getString(R.string.firstto) + " " + legsPerSet);		
	}

	private void updateStartScoreLabel() {
		startScoreText.setText(Integer.toString(startScore));
	}

	/**
	 * Singular only for exactly 1, giving labels such as "1 set" and "3 legs". Any type other than
	 * "set" uses the leg words.
	 */
	private void updateMatchLengthLabel() {
		String s = matchLength+ " ";
		if(matchType.equals("set")) {
			if(matchLength==1)s+=getString(R.string.set_lower);
			else s+=getString(R.string.sets_lower);
		}	
		else {
			if(matchLength==1)s+=getString(R.string.leg_lower);
			else s+=getString(R.string.legs_lower);
		}
		matchLengthText.setText(s);
	}

	/**
	 * Types other than 2 and 3 fall to unlimited, which greys the minus icon, value and plus icon
	 * and returns early. First-to and best-of restore black.
	 */
	private void updateMatchLengthTypeLabel() {
		String s;
		int color;
		if (matchLengthType==2)s = getResources().getString(R.string.firstto);
		else if(matchLengthType==3)s = getResources().getString(R.string.bestof);	
		else {
			s = getResources().getString(R.string.unlimited);
			matchLengthMinusIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
			matchLengthText.setTextColor(Color.LTGRAY);
			matchLengthPlusIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
			matchLengthTypeText.setText(s);	
			return;
		}
		color = Color.BLACK;
		matchLengthMinusIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		matchLengthText.setTextColor(color);
		matchLengthPlusIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		matchLengthTypeText.setText(s);		
	}

	/**
	 * Also redraws the length label, because its unit word depends on matchType.
	 */
	private void updateMatchTypeButtons() {
		if(matchType.equals("set")) {
			matchTypeLegsText.setBackgroundResource(0);
			matchTypeLegsText.setTextColor(unselectedTextColor);
			matchTypeSetsText.setBackgroundColor(selectedBackgroundColor);
			matchTypeSetsText.setTextColor(selectedTextColor);
		}	
		else {
			matchTypeLegsText.setBackgroundColor(selectedBackgroundColor);
			matchTypeLegsText.setTextColor(selectedTextColor);
			matchTypeSetsText.setBackgroundResource(0);
			matchTypeSetsText.setTextColor(unselectedTextColor);
		}
		updateMatchLengthLabel();
	}	

	/**
	 * Does nothing while the length type is unlimited (1). Otherwise it clamps to 1..26: at 26,
	 * adding one gives 27, which is set back to 26.
	 */
	public void adjustMatchLength(int delta) {
		if (matchLengthType==1) return;
		matchLength+=delta;
		if(matchLength<1) matchLength = 1;
		if(matchLength>26) matchLength = 26;
		prefsEditor4.putInt("pref_matchlength", matchLength);
		prefsEditor4.commit();
		updateMatchLengthLabel();
	}

	/**
	 * Both toggles share this handler and are told apart by view id. Any other id keeps the
	 * current value but still saves it.
	 */
	public void includeBullClick(View v) {
		switch(v.getId()) {	
		case R.id.tvIncludeBullYes: includeBull = true; break;
		case R.id.tvIncludeBullNo: includeBull = false; break;
		}
		prefsEditor4.putBoolean("pref_includebull", includeBull);
		prefsEditor4.commit();
		updateIncludeBullButtons();
	}

	/**
	 * Offers "first to 2" through "first to 5". The checked row is legsPerSet minus 2, so a stored
	 * 3 preselects row 1.
	 */
	public void legsPerSetClick(View v) {

		ArrayList<String> legsperset = new ArrayList<String>();

		for(int i = 2; i<6;i++){
			legsperset.add(getString(R.string.firstto) + " " + i);
		}
		String[] legsperset_array = legsperset.toArray(new String[legsperset.size()]);
		int checked_no = legsPerSet - 2;
		new AlertDialog.Builder(this)
		.setTitle(R.string.legstowinset)
		.setSingleChoiceItems(legsperset_array, checked_no,(dialog, which) -> onLegsPerSetSelected(dialog, which))
		.setNegativeButton(R.string.cancel, null).show();

	}	

	/**
	 * The rows are unlimited, first to and best of, matching matchLengthType minus 1.
	 */
	public void matchLengthTypeClick(View v) {

		ArrayList<String> matchlength = new ArrayList<String>();

		matchlength.add(getString(R.string.unlimited));
		matchlength.add(getString(R.string.firstto));
		matchlength.add(getString(R.string.bestof));

		String[] matchlengthArray = matchlength.toArray(new String[matchlength.size()]);
		int checked_no = matchLengthType - 1;
		new AlertDialog.Builder(this)
		.setTitle(R.string.match_length)
		.setSingleChoiceItems(matchlengthArray, checked_no,(dialog, which) -> onMatchLengthTypeSelected(dialog, which))
		.setNegativeButton(R.string.cancel, null).show();

	}	

	/**
	 * Shared by the legs and sets toggles. The write stores either "set" or "leg", whatever
	 * matchType holds.
	 */
	public void matchTypeClick(View v) {
		switch(v.getId()) {	
		case R.id.tvMatchTypeLegs: matchType = "leg"; break;
		case R.id.tvMatchTypeSets: matchType = "set"; break;
		}
		if(matchType.equals("set"))prefsEditor4.putString("pref_matchtype", "set");
		else prefsEditor4.putString("pref_matchtype", "leg");
		prefsEditor4.commit();
		updateMatchTypeButtons();

	}	

	/**
	 * Two rows, default and landscape, preselected from screenPref minus 1.
	 */
	public void screenClick(View v) {

		ArrayList<String> screen = new ArrayList<String>();

		screen.add(getString(R.string.screen_default));
		screen.add(getString(R.string.screen_landscape));

		String[] screenArray = screen.toArray(new String[screen.size()]);
		int checked_no = screenPref - 1;
		new AlertDialog.Builder(this)
		.setTitle(R.string.screen)
		.setSingleChoiceItems(screenArray, checked_no,(dialog, which) -> onScreenSelected(dialog, which))
		.setNegativeButton(R.string.cancel, null).show();

	}	

	/**
	 * Refuses to start with no players, with only bots, or with more than one bot. Example: one
	 * bot and one guest passes, while two bots fail the one-bot limit. The intents carry no
	 * extras; every setting is already committed to the shared preferences.
	 */
	public void startMatchClick(View v) {
		if(numPlayers==0){showMessage(getString(R.string.add_players_first)); return;}
		Intent intent;
		
		int totalbots = 0;
		boolean onlybots = true;
		for (Map.Entry<Integer, GamePlayer> p: players.entrySet()) {
			// A bot id of -1 marks a human player, either a guest or a linked profile.
			if(p.getValue().getBotId()==-1) onlybots = false;
			else totalbots++;
		}

		if(onlybots) { showSnackbar(getString(R.string.not_only_bots_allowed), 3000); return; }
		if(totalbots>1) { showSnackbar(getString(R.string.maximum_one_bot_allowed), 3000); return; }

		// X01 with three or four players opens MatchMulti, and any other count opens MatchTabbed.
		// Types 1 and 2 both open CricketActivity. This activity then finishes, so back does not
		// return to the setup screen.
		if(gameType == 0){
			if(numPlayers==3||numPlayers==4){
				intent = new Intent(getApplicationContext(), MatchMulti.class);
			}
			else{
				intent = new Intent(getApplicationContext(), MatchTabbed.class);
			}
			startActivity(intent);
			finish();
		}else if(gameType==1 || gameType==2){
			intent = new Intent(getApplicationContext(), CricketActivity.class);
			startActivity(intent);
			finish();
		}
	}	

	/**
	 * The rows are singles, doubles and triples, preselected from throwOut minus 1, so throwOut 2
	 * preselects doubles.
	 */
	public void throwoutClick(View v) {

		ArrayList<String> checkout = new ArrayList<String>();
		
		checkout.add(getString(R.string.singles));
		checkout.add(getString(R.string.doubles));
		checkout.add(getString(R.string.triples));
		
		String[] checkoutArray = checkout.toArray(new String[checkout.size()]);
		int checked_no = throwOut - 1;
		new AlertDialog.Builder(this)
		.setTitle(R.string.throwoutmethod)
		.setSingleChoiceItems(checkoutArray, checked_no,(dialog, which)-> onCheckoutSelected(dialog, which))
		.setNegativeButton(R.string.cancel, null).show();
		
	}

}
