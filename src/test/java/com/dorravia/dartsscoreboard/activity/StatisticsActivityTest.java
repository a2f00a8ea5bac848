/*
 * Saves legs matches of two and three players through MatchController, opens StatisticsActivity on
 * the saved match id and checks the figures, the 180/171 toggle, the link, paging and sharing.
 * saveMatch gives every player values scaled by its index i, so each column differs. open replaces
 * the activity field that text, shown and tap read, so those helpers always act on the screen
 * opened last. setUp points the system property firebase.database.file at a new file before each
 * test. tap idles the main looper after each click so posted work ends before the next assert.
 */
package com.dorravia.dartsscoreboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorravia.dartsscoreboard.R;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.darts.match.LimitType;
import app.darts.match.MatchController;
import app.darts.match.MatchUnit;
import match.Player;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {
    /**
     * TemporaryFolder makes a new folder for each test and deletes it afterwards, so every test
     * names a new, empty db.json.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StatisticsActivity activity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("firebase.database.file", folder.newFile("db.json").getPath());
    }

    /** Saves a legs match through the match controller, player i with match average 50+i, i 180s. */
    private String saveMatch(String... names) {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        // The 501 here and in each Player is the value the title assert expects.
        MatchController match = new MatchController("", false, null, 0, null, 501, MatchUnit.LEGS, LimitType.FIRSTTO,
                3, 3, 2, true, context, null, db.getReference("match"), db.getReference("match-search"),
                db.getReference("user-match"), db.getReference("user-stats"), db.getReference("user"));
        // Counts from 1 so player i is names[i - 1] and its figures line up with the 1-based
        // columns the asserts read.
        for (int i = 1; i <= names.length; i++) {
            Player player = new Player(context, MatchUnit.LEGS, names[i - 1], "", 501, false, -1, 0, 180,
                    null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, false, 1, 2, true);
            // The asserts read these per player: 50+i is the match average (51.00 for Anna, 52.00
            // for Ben, 53.00 for Cleo), 100+i the high score (101 for Anna) and 45*i the total
            // throws (90 for Ben); i also shows as legs and as the 180 count (2 for Ben).
            player.restoreState(180, 0, 0, i, 60 + i, 40, 50 + i, 55, 62, 4, i, 15, 18, 100 + i, 81, 81, 1, 0, 0,
                    45 * i, 7, 6, 5, 4, 3, 2, 1, 1, 2, i, new ArrayList<>(Arrays.asList(15, 21)), new ArrayList<>(Arrays.asList(81)));
            match.addPlayer(player);
        }
        match.saveMatch();
        // This id is the key open() sends, and the link test expects the opened URL to end with
        // it.
        return match.getMatchId();
    }

    private void open(String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticsActivity.class)
                .putExtra("com.dorravia.dartsscoreboard.MATCH_NAME", "a match")
                .putExtra("com.dorravia.dartsscoreboard.MATCH_KEY", key);
        // setup() drives the activity through create, start and resume and makes it visible;
        // assigning the field points text, shown and tap at this new screen.
        activity = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        // performClick returns true only when a click listener ran, so a view that nothing handles
        // fails the test here.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedTwoPlayerMatchShowsEachPlayersFiguresTogglesTo171AndOpensItsLink() {
        String key = saveMatch("Anna", "Ben");
        open(key);
        // Runs tasks posted during setup so the views hold the loaded values before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("501", text(R.id.tvStatisticTitle));
        assertEquals("Anna", text(R.id.tvStatsPlayerName1));
        assertEquals("Ben", text(R.id.tvStatsPlayerName2));
        assertEquals("51.00", text(R.id.tvMatchAverage1));
        assertEquals("52.00", text(R.id.tvMatchAverage2));
        assertEquals("1", text(R.id.tvLegs1));
        assertEquals("2", text(R.id.tvLegs2));
        assertEquals("101", text(R.id.tvHighScore1));
        assertEquals("90", text(R.id.tvTotalThrows2));
        assertEquals("2", text(R.id.tvNumber180Value2));
        // With two players in a legs match the test expects the checkout row, no sets row and no
        // next-page arrow.
        assertTrue(shown(R.id.llCheckouts) && !shown(R.id.llSets) && !shown(R.id.tvStatsNext));

        tap(R.id.tvChangeStatScore171);
        assertEquals("171+", text(R.id.tvNumber180Title1));
        // Anna's 180 count would be 1, so this 2 is a different figure from restoreState, shown
        // under the 171+ label.
        assertEquals("2", text(R.id.tvNumber180Value1));

        tap(R.id.tvFirebaseOpenLink);
        // Takes the intent the link click started, without launching anything.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith(key));
    }

    @Test
    public void threePlayersPageToTheThirdAndShareOnlyOnceAMatchIsLoaded() {
        // With a null key no match is loaded, and the share tap must then open no dialog.
        open(null);
        shadowOf(Looper.getMainLooper()).idle();
        tap(R.id.btnShare);
        assertNull(ShadowDialog.getLatestDialog());

        // A second activity in the same test, now on a saved three-player match.
        open(saveMatch("Anna", "Ben", "Cleo"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first page is expected to show two players, with a next arrow and no previous one.
        assertTrue(shown(R.id.tvStatsNext) && !shown(R.id.tvStatsPrevious) && !shown(R.id.tvStatsPlayerName3));
        tap(R.id.tvStatsNext);
        assertEquals("Cleo", text(R.id.tvStatsPlayerName3));
        assertEquals("53.00", text(R.id.tvMatchAverage3));
        // After paging, column 1 hides while columns 2 and 3 show; Cleo's 53.00 is 50+3.
        assertTrue(!shown(R.id.tvStatsPlayerName1) && shown(R.id.tvStatsPlayerName2) && shown(R.id.tvMatchAverage3));

        tap(R.id.btnShare);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
