/*
 * Checks, under Robolectric, the path from a played match to its statistics while the home screen
 * stays alive. A user is signed in and the home screen started, then match settings are written to
 * default preferences, one visit is entered and the match is saved from its menu. Finally the home
 * screen's saved-games tab is opened and its single row tapped. The database is a JSON file in a
 * per-test temporary folder named by a system property, so every run starts with no saved games.
 */
package com.dorravia.dartsscoreboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorravia.dartsscoreboard.activity.StatisticsActivity;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A match saved while the home screen stays open shows in its saved-games tab and opens its statistics. */
@RunWith(RobolectricTestRunner.class)
public class SavedMatchFlowTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void signOut() {
        // Sign-out and clearing the property run even when the test fails, so neither the
        // signed-in user nor the database file carries over to later tests.
        FirebaseAuth.getInstance().signOut();
        System.clearProperty("firebase.database.file");
    }

    @Test
    public void aSavedMatchShowsInTheOpenHomeScreenAndOpensItsStatistics() {
        System.setProperty("firebase.database.file", new File(folder.getRoot(), "db.json").getPath());
        ProfileActivityTest.signIn("u1", "anna@example.com", "Anna");
        ProfileActivity home = ProfileActivityTest.startApp();
        // commit() writes synchronously, so the three-player, 101, leg settings are stored before
        // MatchMulti reads them; only the first player carries an id, the one signed in above.
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putInt("pref_numplayers", 3).putString("pref_startscore", "101").putString("pref_matchtype", "leg")
                .putString("pref_player1", "Anna").putString("pref_player1id", "u1")
                .putString("pref_player2", "Bob").putString("pref_player3", "Cid").commit();
        MatchMulti match = Robolectric.buildActivity(MatchMulti.class).setup().get();
        View numpad = match.findViewById(R.id.numpadclassic);
        // 6, 0 and OK enter a visit of 60 for the first player: 101 - 60 leaves 41, so nothing is
        // won and every count in the saved title stays 0.
        numpad.findViewById(R.id.btnNumber6).performClick();
        numpad.findViewById(R.id.btnNumber0).performClick();
        numpad.findViewById(R.id.btnOK).performClick();
        assertTrue(shadowOf(match).clickMenuItem(R.id.menu_savegame));
        ProfileActivityTest.idle();

        ProfileActivityTest.openTab(home, R.id.navigation_savedgames);
        ListView list = home.findViewById(R.id.lvSavedGames);
        assertEquals(1, list.getChildCount());
        assertEquals("Anna - Bob - Cid (0 - 0 - 0)",
                ((TextView) list.getChildAt(0).findViewById(R.id.tvSavedGameTitle)).getText().toString());
        list.getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class, started).setup().get();
        ProfileActivityTest.idle();
        assertEquals("Anna", ((TextView) statistics.findViewById(R.id.tvStatsPlayerName1)).getText().toString());
        // One visit of 60 gives an average of 60 / 1, shown with two decimals.
        assertEquals("60.00", ((TextView) statistics.findViewById(R.id.tvMatchAverage1)).getText().toString());
    }
}
