/*
 * Plays one 101 leg between two guests on the tabbed match screen, entering visits on the classic
 * numpad. It checks the scores, the bust key, the checkout dialog and the end of the match.
 * Settings go to default preferences before the activity is built, the database file is a new
 * temporary file, and firebase.auth.uid is cleared.
 */
package com.dorravia.dartsscoreboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dorravia.dartsscoreboard.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MatchTabbedTest {
    private MatchTabbed activity;

    /** Taps the keys of a visit on the classic numpad, which has room for them, and presses OK. */
    private void visit(int... keyIds) {
        View numpad = activity.findViewById(R.id.numpadclassic);
        for (int id : keyIds) {
            // A click on a zero-height key would still succeed, so the height check is what shows
            // the key was laid out with room at this screen size.
            assertTrue(numpad.findViewById(id).getHeight() > 0);
            assertTrue(numpad.findViewById(id).performClick());
        }
        assertTrue(numpad.findViewById(R.id.btnOK).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void twoGuestsPlayA101LegAndTheFirstToCheckOutWinsIt() throws Exception {
        System.setProperty("firebase.database.file", File.createTempFile("tabbed", ".json").getPath());
        System.clearProperty("firebase.auth.uid");
        // What the setup screen leaves: two players, 101, first to 1 leg.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_numplayers", 2).putString("pref_startscore", "101")
                .putInt("pref_matchlengthtype", 2).putInt("pref_matchlength", 1)
                .putString("pref_player1", "Ann").putString("pref_player2", "Bob").commit();
        activity = Robolectric.buildActivity(MatchTabbed.class).setup().get();

        visit(R.id.btnNumber6, R.id.btnNumber0);
        // 60 from 101 leaves 41 for the first player.
        assertEquals("41", text(R.id.tvTotalScore1));
        // Bob busts with the numpad's bust key.
        visit(R.id.btnClear);
        // The bust leaves the score at 101 and records a visit of 0.
        assertEquals("101", text(R.id.tvTotalScore2));
        assertEquals("Bob threw 0", text(R.id.tvLastScore).trim());
        // 41 equals what the first player has left, so this visit takes that score to zero.
        visit(R.id.btnNumber4, R.id.btnNumber1);

        // The checkout is asked for, and confirming it ends the leg and the match.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One leg was needed, so 1 - 0 ends the match and the match-ended dialog follows.
        assertEquals("1", text(R.id.tvLegs1));
        assertEquals("0", text(R.id.tvLegs2));
        assertEquals(activity.getString(R.string.match_ended),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
