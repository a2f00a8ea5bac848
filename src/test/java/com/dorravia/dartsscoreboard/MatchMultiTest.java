/*
 * Drives the three-player X01 match screen end to end under Robolectric. Each test writes the
 * setup preferences, starts the activity, types visits key by key on the shown numpad, then reads
 * back labels, toasts, dialogs and the database. Every action is followed by idling the main
 * looper, so posted work has run before an assertion: dialogs, the bot's throws and database
 * callbacks. The pad field and the preferences must be set before start(), which builds the
 * activity.
 */
package com.dorravia.dartsscoreboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MatchMultiTest {
    /**
     * Indexed by digit value, so DIGITS[7] is the key for 7; visit() depends on this order.
     */
    private static final int[] DIGITS = {R.id.btnNumber0, R.id.btnNumber1, R.id.btnNumber2, R.id.btnNumber3,
            R.id.btnNumber4, R.id.btnNumber5, R.id.btnNumber6, R.id.btnNumber7, R.id.btnNumber8, R.id.btnNumber9};

    /**
     * JUnit makes a new folder for each test, so the database file named in database() lies in a
     * fresh place every time.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MatchMulti activity;
    /**
     * Container that digit and OK lookups go through. Both pads reuse the same button ids, so
     * searching inside the shown pad picks its button and not the hidden pad's. It must be changed
     * before start() when the other pad is chosen.
     */
    private int pad = R.id.numpadclassic;

    @Before
    public void database() {
        System.setProperty("firebase.database.file", new File(folder.getRoot(), "db.json").getPath());
    }

    @After
    public void signOut() {
        // Cleared after every test so a later one is not left signed in or pointed at this test's
        // file; only the saving test sets the uid.
        System.clearProperty("firebase.database.file");
        System.clearProperty("firebase.auth.uid");
    }

    /** What the setup screen leaves for three guests Ann, Bob and Cid playing legs, first to ... */
    private SharedPreferences.Editor prefs(String startScore) {
        // Returned uncommitted so a test can add or override keys before commit; without
        // pref_matchlength the match is first to 3, as the bust test checks.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_numplayers", 3).putString("pref_startscore", startScore)
                .putString("pref_matchtype", "leg").putInt("pref_matchlengthtype", 2)
                .putString("pref_player1", "Ann").putString("pref_player2", "Bob").putString("pref_player3", "Cid");
    }

    private void start() {
        // setup() runs create, start and resume; the extra idle lets work posted during them
        // finish before the first assertion.
        activity = Robolectric.buildActivity(MatchMulti.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        // performClick returns false when the view has no click listener, which fails the test at
        // the key that has none.
        View view = activity.findViewById(pad).findViewById(id);
        assertTrue(view.performClick());
        idle();
    }

    private void tapScreen(int id) {
        // For views outside the pad, such as undo, stats and share, looked up on the whole
        // activity.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Types a visit's score on the numpad and presses OK. */
    private void visit(String score) {
        // Each character maps through DIGITS by its offset from '0', so "26" taps 2 then 6; a
        // non-digit character would index outside the array.
        for (char c : score.toCharArray()) tap(DIGITS[c - '0']);
        tap(R.id.btnOK);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Acts on whichever alert dialog was shown last, so it must follow straight after the
        // action that opens the dialog to be confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void threePlayersPlayALegToACheckoutWhichGoesToTheRightPlayerWithTheRightAverages() {
        // Start at 101: the first player's 60 leaves 41, the second's 26 leaves 75, the third's 81
        // leaves 20, and the turn is back on 41.
        prefs("101").putInt("pref_matchlength", 1).commit();
        start();
        assertEquals("Ann", text(R.id.tvPlayerName));
        assertEquals("101", text(R.id.tvTotalScore));
        visit("60");
        visit("26");
        visit("81");
        assertEquals("Ann", text(R.id.tvPlayerName));
        assertEquals("41", text(R.id.tvTotalScore));
        tap(R.id.btnClear); // a finish is on: the key offers a bust
        assertEquals("Bust", text(R.id.tvCurrentScore));
        // OK with Bust enters a zero visit and passes the turn.
        tap(R.id.btnOK);
        // The second player's 35 leaves 40; the display then moves to the third player, on 20 with
        // D10 offered.
        visit("35");
        assertEquals("20", text(R.id.tvTotalScore));
        assertEquals("D10", text(R.id.tvCheckoutSuggestion));
        // Marks the finish as taken with two darts, so the leg counts 3 + 2 = 5 darts for the
        // third player.
        tap(R.id.btnDartsUsed2);
        visit("20");
        AlertDialog checkout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cid finished the leg in 5 darts.", shadowOf(checkout).getMessage().toString());
        confirm();

        // With first to one leg, closing the checkout dialog opens the match-ended dialog instead
        // of a new leg.
        assertEquals("Match ended", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("0", text(R.id.tvNumLegs1));
        assertEquals("0", text(R.id.tvNumLegs2));
        assertEquals("1", text(R.id.tvNumLegs3));
        // Averages are per three darts: 60 over 6 darts gives 30.00, 61 over 6 gives 30.50, 101
        // over 5 gives 101 / 5 * 3 = 60.60.
        assertEquals("30.00", text(R.id.tvMatchAverage1)); // 60 + bust in 6 darts
        assertEquals("30.50", text(R.id.tvMatchAverage2)); // 26 + 35 in 6 darts
        assertEquals("60.60", text(R.id.tvMatchAverage3)); // 81 + 20 in 5 darts
        assertEquals("20", text(R.id.tvHighCheckout3));
    }

    @Test
    public void aBustScoresNothingAndPassesTheTurnWhileAnImpossibleScoreIsRefused() {
        prefs("101").commit(); // match length untouched on the setup screen: first to 3
        start();
        assertEquals("First to 3", activity.getSupportActionBar().getTitle().toString());
        assertEquals("T17 BULL", text(R.id.tvCheckoutSuggestion));
        visit("100"); // would leave 1
        // The visit is refused with a toast, and the same player stays to throw.
        assertEquals("100 is not possible with 3 darts", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", text(R.id.tvPlayerName));
        // 181 is above the 180 that three darts can score; it is refused too and the player does
        // not change.
        visit("181");
        assertEquals("Ann", text(R.id.tvPlayerName));
        // With digits typed, the key reads Clear and wipes the entry.
        tap(R.id.btnNumber5);
        assertEquals("Clear", ((TextView) activity.findViewById(R.id.btnClear)).getText().toString());
        tap(R.id.btnClear);
        assertEquals("", text(R.id.tvCurrentScore));
        // Pressed again on an empty entry while a finish is on at 101, the key offers the bust,
        // and OK then enters a zero visit that passes the turn.
        tap(R.id.btnClear);
        tap(R.id.btnOK);
        assertEquals("Bob", text(R.id.tvPlayerName));
        // The first player's total stays 101, and the last-score line shows the zero with its
        // trailing space.
        assertEquals("101", text(R.id.tvTotalScore1));
        assertEquals("Ann threw 0 ", text(R.id.tvLastScore));
    }

    @Test
    public void theDoubleAttemptsPadAsksForTheCheckoutDartAndCountsTheCheckoutPercentage() {
        // pref_numpad 1 picks the pad with double-attempt keys, and pad is switched to match
        // before start().
        prefs("101").putInt("pref_matchlength", 1).putInt("pref_numpad", 1).commit();
        pad = R.id.numpad2020;
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.numpadclassic).getVisibility());
        // Zero double attempts go with the 61 that leaves 40.
        tap(R.id.btnDoubleAttempts0);
        visit("61");
        visit("0");
        visit("0");
        // Three attempts are declared for the visit that checks out 40.
        tap(R.id.btnDoubleAttempts3);
        visit("40");
        AlertDialog dart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dart.getListView().getCount()); // 40 can go out with any dart
        // Row 1 is the second dart, so only two of the three declared attempts count, and the leg
        // takes 3 + 2 darts.
        dart.getListView().setItemChecked(1, true);
        confirm();
        assertEquals("1", text(R.id.tvNumLegs1));
        assertEquals("1/2", text(R.id.tvCheckouts1)); // 3 attempts, but dart 2 finished
        assertEquals("50%", text(R.id.tvCheckoutPercentage1));
        assertEquals("60.60", text(R.id.tvMatchAverage1)); // 101 in 5 darts
    }

    @Test
    public void twoLegsWinASetWhichEndsAFirstToOneSetMatch() {
        // Sets of two legs, first to one set: one leg won gives a leg, not yet a set.
        prefs("101").putString("pref_matchtype", "set").putInt("pref_legsperset", 2)
                .putInt("pref_matchlength", 1).commit();
        start();
        // Leg one: the first player's 61 leaves 40, the second scores 20, the third 0, then the
        // first checks out 40 with a full visit.
        for (String score : new String[]{"61", "20", "0", "40"}) visit(score);
        confirm();
        assertEquals("1", text(R.id.tvNumLegs1));
        assertEquals("0", text(R.id.tvNumSets1));
        assertEquals("Bob", text(R.id.tvPlayerName)); // the next leg's starter
        // Leg two opens with the second player; the first player again scores 61 then 40 and wins
        // it, which completes the set and the match.
        for (String score : new String[]{"0", "0", "61", "0", "0", "40"}) visit(score);
        confirm();
        assertEquals("Match ended", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1", text(R.id.tvNumSets1));
        // The leg count goes back to 0 once the legs make a set.
        assertEquals("0", text(R.id.tvNumLegs1));
        assertEquals("1", text(R.id.tvBreaks1)); // the second leg was Bob's to start
        // The second player's legs were 20 in 3 darts, an average of 20.00, and 0 in 6 darts,
        // which is left out, so 20.00 is the worst.
        assertEquals("20.00", text(R.id.tvWorstLegAverage2)); // a leg without points has no average
    }

    @Test
    public void undoHandsTheTurnBackAndRemovesTheVisit() {
        prefs("101").commit();
        start();
        // The first player's 60 leaves 41 and the second player's 45 leaves 56.
        visit("60");
        visit("45");
        // Each undo asks for confirmation; the first removes the latest visit, the 45, and hands
        // the turn back to the second player, whose total shows 101 again.
        tapScreen(R.id.ivUndoScore);
        confirm();
        assertEquals("Bob", text(R.id.tvPlayerName));
        assertEquals("101", text(R.id.tvTotalScore));
        assertEquals("41", text(R.id.tvTotalScore1));
        // The second undo removes the 60 and returns the turn to the first player.
        tapScreen(R.id.ivUndoScore);
        confirm();
        assertEquals("Ann", text(R.id.tvPlayerName));
        assertEquals("101", text(R.id.tvTotalScore));
        // With no visits left, confirming the undo changes nothing and only shows a toast.
        tapScreen(R.id.ivUndoScore);
        confirm();
        assertEquals("There is nothing to undo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDartBotThrowsItsVisitInItsDialogAndPassesTheTurn() {
        // pref_bot2id makes the second player a dart bot, whose visit is thrown in a dialog.
        prefs("501").putLong("pref_bot2id", 10).commit();
        start();
        visit("60");
        AlertDialog bot = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(bot.isShowing());
        assertEquals("Bob throws now", shadowOf(bot).getTitle().toString());
        // Numpad input is refused with a toast while the bot's dialog is up.
        tap(R.id.btnNumber1);
        assertEquals("It is the dart bot's turn: press OK", ShadowToast.getTextOfLatestToast());
        // A plain idle did not end the bot's visit, so the looper clock is moved on ten seconds to
        // let it close the dialog and pass the turn to the third player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(bot.isShowing());
        assertEquals("Cid", text(R.id.tvPlayerName));
        // The bot's score is not asserted, only who threw.
        assertTrue(text(R.id.tvLastScore).startsWith("Bob threw "));
    }

    @Test
    public void theStatsTabPagesTheColumnsAndSwitchesTheScoreBands() {
        prefs("501").commit();
        start();
        // 75 from 501 falls in the default 60+ band of the first player's column.
        visit("75");
        tapScreen(R.id.btnStats);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llStats).getVisibility());
        assertEquals("1", text(R.id.tvNumber60Value1)); // 60+
        // Switching to the 171 set relabels the rows. Each band runs up to the next row's floor,
        // so 75 now counts under 71+ and not under 51+. The choice is kept in pref_stathighscore.
        tapScreen(R.id.tvChangeStatScore171);
        assertEquals("51+", text(R.id.tvNumber60Title1));
        assertEquals("0", text(R.id.tvNumber60Value1));
        assertEquals("1", text(R.id.tvNumber80Value1)); // 71+
        assertEquals(171, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_stathighscore", 0));
        // Next pages the columns on: the first player's column hides and the third player's shows.
        tapScreen(R.id.tvStatsNext);
        assertEquals(View.GONE, activity.findViewById(R.id.tvStatsPlayerName1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvStatsPlayerName3).getVisibility());
        tapScreen(R.id.tvStatsPrevious);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvStatsPlayerName1).getVisibility());
        // Back from the stats view returns to the score view.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llScore).getVisibility());
    }

    @Test
    public void savingWritesTheMatchRecordsAndTheExitDialogCanSaveAndClose() {
        // The uid property signs the test in as u1, and pref_player1id ties the first player to
        // that account.
        System.setProperty("firebase.auth.uid", "u1");
        prefs("501").putString("pref_player1id", "u1").commit();
        start();
        // One visit of 100 in 3 darts, so the saved match average is 100.0.
        visit("100");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_savegame));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvFirebaseOpenLink).getVisibility());
        // The match is indexed under the user by a generated key, which the next checks read back.
        DataSnapshot saved = read("user-match/u1");
        assertEquals(1, saved.getChildrenCount());
        String matchId = saved.getChildren().iterator().next().getKey();
        // The name joins the players in order with " - ".
        assertEquals("Ann - Bob - Cid", saved.child(matchId).child("name").getValue());
        // Players are stored under keys starting at 1, so 3 is the third player.
        assertEquals("Cid", read("match/" + matchId + "/players/3/playername").getValue());
        assertEquals("u1", read("match/" + matchId + "/savedby").getValue());
        DataSnapshot stats = read("user-stats/u1").getChildren().iterator().next();
        // Stats values are stored as strings, so the average compares as "100.0".
        assertEquals("100.0", stats.child("matchaverage").getValue());
        // Read as Number because the database hands whole numbers back as Long.
        assertEquals(1L, ((Number) read("user/u1/badgesavedgame").getValue()).longValue());

        // Back during a game asks to stop. The positive button saves and closes, and the count
        // still being one shows the second save added no record.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop game", shadowOf(exit).getTitle().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, read("user-match/u1").getChildrenCount());
    }

    @Test
    public void shareSendsTheResultImageAndAGuestsExitDialogOnlyCloses() {
        prefs("501").commit();
        start();
        // Opens the share dialog; tapping its screenshot stores the picture and starts a chooser
        // around an image send intent.
        tapScreen(R.id.btnShare);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.ivShareScreenshot).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT, with the picture's uri as
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // Without an account the positive button is hidden, and the negative one just closes the
        // screen.
        assertEquals(View.GONE, exit.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSaysSoWhenThePictureCannotBeStored() {
        // a media store that takes no picture, as without the storage permission
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            // The null from insert is the case under test; the other overrides only fill out the
            // abstract class.
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        prefs("501").commit();
        start();
        tapScreen(R.id.btnShare);
        ShadowDialog.getLatestDialog().findViewById(R.id.ivShareScreenshot).performClick();
        // The failed store shows a toast, and no chooser is started.
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private static DataSnapshot read(String path) {
        // One-element array because the anonymous listener can only capture effectively final
        // locals.
        DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The callback is delivered through the main looper, so the idle must run first; out[0]
        // stays null if the read is cancelled.
        idle();
        return out[0];
    }
}
