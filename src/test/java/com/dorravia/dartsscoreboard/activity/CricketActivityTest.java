/*
 * Drives the cricket scoreboard through its buttons and reads results back from the on-screen
 * texts. Each test writes the setup settings first and then builds the activity, which reads them
 * during setup. The game type number chooses the board, and type 2 shows a 10 and a 14_2 button. A
 * dart is always two taps, a multiplier selector then a number, and every tap idles the main
 * looper so posted updates are visible before the next assertion.
 */
package com.dorravia.dartsscoreboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorravia.dartsscoreboard.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CricketActivityTest {
    /**
     * Replaced by each start(), so a test that starts twice talks to the newest screen.
     */
    private CricketActivity activity;

    /** The settings the setup screen leaves for this screen: two players, Ann and Bob. */
    private SharedPreferences.Editor prefs(int gameType) {
        // Returns the editor uncommitted so a caller can add keys before commit(); nothing is
        // stored until then.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_gametype", gameType).putInt("pref_numplayers", 2)
                .putString("pref_player1", "Ann").putString("pref_player2", "Bob");
    }

    private void start() {
        activity = Robolectric.buildActivity(CricketActivity.class).setup().get();
    }

    /** Taps the S/D/T selector (1..3) and then a number button. */
    private void dart(int tuple, int buttonId) {
        // Any tuple other than 2 or 3 selects the single, e.g. dart(1, R.id.btnMiss).
        tap(tuple == 3 ? R.id.btnTriple : tuple == 2 ? R.id.btnDouble : R.id.btnSingle);
        tap(buttonId);
    }

    private void tap(int id) {
        // performClick() returns true only when a click listener ran, so tapping a view without
        // one fails the test here.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void undo() {
        tap(R.id.ivUndoScore);
        // Undo first asks for confirmation; the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void texts(View view, List<String> out) {
        // Button is a TextView, so button labels are collected too, along with hidden and empty
        // texts.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void twoPlayersMarkScoreOnAClosedNumberPassTheTurnAndSeeTheirStatistics() {
        prefs(1).commit();
        start();
        assertEquals("Ann", text(R.id.tvPlayerName1));

        dart(3, R.id.btnNumber20);
        dart(3, R.id.btnNumber20);
        dart(1, R.id.btnNumber19);
        assertEquals("T20", text(R.id.tvP1Throw1));
        // 20 closed with the first triple, the second scores 3 x 20 while Bob has it open
        assertEquals("60", text(R.id.tvTotalScore1));

        // the turn has passed: the next dart is Bob's
        dart(2, R.id.btnNumber18);
        assertEquals("D18", text(R.id.tvP2Throw1));
        assertEquals("0", text(R.id.tvTotalScore2));
        assertEquals("60", text(R.id.tvTotalScore1));

        tap(R.id.ivStatistics);
        List<String> shown = new ArrayList<>();
        texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), shown);
        // Ann: 7 marks with 3 darts, one round of 7; Bob: 2 marks with 1 dart
        assertTrue(shown.toString(), shown.contains("7.00"));
        assertTrue(shown.toString(), shown.contains("6.00"));
        assertEquals(shown.toString(), 1, shown.stream().filter("1"::equals).count());
    }

    @Test
    public void closingScoringAndMarksCappedOnceOthersClosed() {
        prefs(1).commit();
        start();
        dart(2, R.id.btnNumber20);
        dart(3, R.id.btnNumber20);
        // 5 marks: three close 20, two score 40
        assertEquals("40", text(R.id.tvTotalScore1));
        // D19 is the first player's third dart: two marks on 19, and the turn passes.
        dart(2, R.id.btnNumber19);

        // Bob closes 19 and 20
        dart(3, R.id.btnNumber19);
        dart(3, R.id.btnNumber20);
        assertFalse("20 closed by both", activity.findViewById(R.id.btnNumber20).isEnabled());
        // The miss is the second player's third dart and hands the turn back.
        dart(1, R.id.btnMiss);

        // Ann's triple on her two 19s only closes it: Bob has 19 closed, nothing over three counts
        dart(3, R.id.btnNumber19);
        assertEquals("40", text(R.id.tvTotalScore1));
        assertEquals("0", text(R.id.tvTotalScore2));
        assertFalse("19 closed by both", activity.findViewById(R.id.btnNumber19).isEnabled());
        assertTrue(activity.findViewById(R.id.btnNumber18).isEnabled());

        // there is no triple bull
        dart(3, R.id.btnNumber25);
        // The T25 is refused, so the first player's second slot in this turn stays empty.
        assertEquals("", text(R.id.tvP1Throw2));
    }

    @Test
    public void undoTakesDartsBackAcrossTheTurn() {
        prefs(1).commit();
        start();
        dart(3, R.id.btnNumber20);
        dart(3, R.id.btnNumber20);
        dart(1, R.id.btnNumber18);
        assertEquals("60", text(R.id.tvTotalScore1));

        undo();
        undo();
        // Ann's third and second darts are gone with their points, and the turn is hers again
        assertEquals("0", text(R.id.tvTotalScore1));
        assertEquals("", text(R.id.tvP1Throw2));
        // A single is shown as the bare number, so the refilled second slot reads 17.
        dart(1, R.id.btnNumber17);
        assertEquals("17", text(R.id.tvP1Throw2));
        assertEquals("T20", text(R.id.tvP1Throw1));
    }

    @Test
    public void closingAllWhileLeadingAsksForTheLegAndCancelTakesTheDartBack() {
        prefs(1).commit();
        start();
        // Each triple closes its number exactly, so neither player scores any points; only the
        // bull is left open after these two turns.
        int[][] turns = {{R.id.btnNumber20, R.id.btnNumber19, R.id.btnNumber18},
                {R.id.btnNumber17, R.id.btnNumber16C, R.id.btnNumber15C}};
        for (int[] turn : turns) {
            for (int id : turn) {
                dart(3, id);
            }
            for (int i = 0; i < 3; i++) {
                dart(1, R.id.btnMiss);
            }
        }
        // D25 and a single 25 are three bull marks, closing the last number and raising the leg
        // question.
        dart(2, R.id.btnNumber25);
        dart(1, R.id.btnNumber25);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leg won by Ann?", shadowOf(question).getTitle().toString());

        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel takes the single 25 back, leaving the second slot empty.
        assertEquals("", text(R.id.tvP1Throw2));

        dart(1, R.id.btnNumber25);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // leg to Ann, Bob starts the next one on a fresh board
        assertEquals("1", text(R.id.tvNumLegs1));
        assertEquals("•", text(R.id.tvLegStartIndicate2));
        assertEquals("", text(R.id.tvP1Throw1));
        assertTrue(activity.findViewById(R.id.btnNumber20).isEnabled());
    }

    @Test
    public void theBotThrowsItsTurnThenTheHumanIsBack() {
        // pref_bot2id gives the second player a bot.
        prefs(1).putLong("pref_bot2id", 5).putInt("pref_prefdartbotspeed", 0).commit();
        start();
        for (int i = 0; i < 3; i++) {
            dart(1, R.id.btnMiss);
        }
        // While the bot plays, the number and miss buttons are disabled.
        assertFalse(activity.findViewById(R.id.btnNumber20).isEnabled());
        assertFalse(activity.findViewById(R.id.btnMiss).isEnabled());

        // Moving the clock 2 seconds lets the bot's delayed throws run, after which its slots are
        // filled and the buttons enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(text(R.id.tvP2Throw1).isEmpty());
        assertFalse(text(R.id.tvP2Throw3).isEmpty());
        assertTrue(activity.findViewById(R.id.btnMiss).isEnabled());
        dart(1, R.id.btnMiss);
        // A miss is written as a dash.
        assertEquals("-", text(R.id.tvP1Throw1));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void scoreCellsFitTheirTextUpToTheirSizeInScaledPixels() {
        prefs(1).commit();
        start();
        ViewGroup cell = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.llNumsP1)).getChildAt(0);
        TextView points = (TextView) cell.getChildAt(1);
        // An exact 1000 x 1000 px measure and layout give the fit room to grow to its full size.
        points.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        points.layout(0, 0, 1000, 1000);
        // 100 sp is 200 px on this screen; the fit stays below the size it was given
        assertTrue(String.valueOf(points.getTextSize()), points.getTextSize() > 100f);

        // TextView turns a null text into an empty one.
        points.setText(null);
        assertEquals("", points.getText().toString());
    }

    @Test
    public void tacticsWithoutBullAndTheBannerGate() {
        prefs(2).putBoolean("pref_includebull", false).commit();
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNumber10).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNumber14_2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnNumber25).getVisibility());
        dart(3, R.id.btnNumber10);
        // T10 closes 10 and the single scores it: total 10.
        dart(1, R.id.btnNumber10);
        assertEquals("10", text(R.id.tvTotalScore1));
        // With no ad-free timestamp stored, the banner container is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view_container).getVisibility());

        // A timestamp one hour ahead (3,600,000 ms) hides the banner; start() builds a new
        // activity that reads it.
        prefs(2).putLong("pref_noadsuntiltimestamp", System.currentTimeMillis() + 3600000).commit();
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_container).getVisibility());
    }
}
