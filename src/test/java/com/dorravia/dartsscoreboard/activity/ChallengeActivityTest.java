/*
 * Plays two challenge games from the challenge screen to their end dialog, pressing the same keys
 * a user would. The start helper uses the challenge screen's chooser and add-player button only to
 * obtain the launch intent, and each game activity is then built from that intent. Keys are found
 * by their visible label, so the tests follow the labels of the keypad rows inside llInput rather
 * than view ids.
 */
package com.dorravia.dartsscoreboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorravia.dartsscoreboard.R;
import com.dorravia.dartsscoreboard.activity.challenge.ChAroundTheClock;
import com.dorravia.dartsscoreboard.activity.challenge.ChHighScoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChallengeActivityTest {

    /** Taps the keypad cell whose label is the given text. */
    private static void tap(Activity activity, String label) {
        ViewGroup input = activity.findViewById(R.id.llInput);
        for (int r = 0; r < input.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) input.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                // The listener check comes first, so cells without a listener are never cast to
                // ViewGroup; the first matching cell in row order is the one clicked.
                if (cell.hasOnClickListeners() && label.equals(((TextView) ((ViewGroup) cell).getChildAt(0)).getText().toString())) {
                    cell.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no key " + label);
    }

    private static void visit(Activity activity, String score) {
        // Each character is its own key, so "140" taps 1, 4 and 0; an empty score taps only OK.
        for (char digit : score.toCharArray())
            tap(activity, String.valueOf(digit));
        tap(activity, activity.getString(R.string.ok));
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent startFromChallenges(int game, int players) {
        ChallengeActivity challenges = Robolectric.buildActivity(ChallengeActivity.class).setup().get();
        // A negative game index keeps the chooser's default game; otherwise the chooser item at
        // that position is clicked.
        if (game >= 0) {
            challenges.findViewById(R.id.ibChooseGame).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(game);
        }
        for (int i = 0; i < players; i++)
            challenges.findViewById(R.id.ibAddPlayer).performClick();
        challenges.findViewById(R.id.tvStartGame).performClick();
        return shadowOf(challenges).getNextStartedActivity();
    }

    @Test
    public void twoPlayersPlayHighScoreToTheEnd() {
        Intent intent = startFromChallenges(-1, 2);
        assertEquals(ChHighScoreActivity.class.getName(), intent.getComponent().getClassName());
        ChHighScoreActivity game = Robolectric.buildActivity(ChHighScoreActivity.class, intent).setup().get();

        // Turns alternate, first player first: 60 + 100 + 45 + 180 + 26 = 411, and 81 + 140 + 0 +
        // 57 plus the replayed 100 = 378.
        String[] visits = {"60", "81", "100", "140", "45", "", "180", "57", "26"};
        for (String score : visits)
            visit(game, score);
        visit(game, "99");
        // The last turn is taken back by the undo under the columns, then played again.
        ViewGroup columns = game.findViewById(R.id.llGame);
        // The undo icon is found by position: the second child of the eighth row of llGame's third
        // child.
        ViewGroup undoRow = (ViewGroup) ((ViewGroup) columns.getChildAt(2)).getChildAt(7);
        ImageView undo = (ImageView) undoRow.getChildAt(1);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        visit(game, "100");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Speler 1: 411\nSpeler 2: 378\nSpeler 1 has won the game", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void aroundTheClockMovesOnByTheMultiplierUntilTwenty() {
        Intent intent = startFromChallenges(1, 1);
        assertEquals(ChAroundTheClock.class.getName(), intent.getComponent().getClassName());
        ChAroundTheClock game = Robolectric.buildActivity(ChAroundTheClock.class, intent).setup().get();
        TextView status = (TextView) ((ViewGroup) ((ViewGroup) game.findViewById(R.id.llInput)).getChildAt(0)).getChildAt(0);
        ViewGroup column = (ViewGroup) ((ViewGroup) game.findViewById(R.id.llGame)).getChildAt(0);
        assertEquals("Speler 1: 1", status.getText().toString());

        // single, triple, miss: from 1 on to 2, then 5, then stays
        for (String key : new String[] {"1", "3", "MISS"})
            tap(game, key);
        assertEquals("Speler 1: 5", status.getText().toString());
        assertEquals("4", ((TextView) column.getChildAt(1)).getText().toString());
        // This cell lists the multipliers of the turn's three darts in order, with 0 standing for
        // the miss.
        assertEquals("1 3 0", ((TextView) column.getChildAt(2)).getText().toString());

        // From 5 the double moves to 7, triples then move to 10, 13, 16 and 19, and the last
        // triple ends the game at 20 after 3 + 6 = 9 darts.
        for (String key : new String[] {"2", "3", "3", "3", "3", "3"})
            tap(game, key);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Speler 1: 20 (9 darts)\nSpeler 1 has won the game", dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts a new game, so the status shows target 1 again.
        assertEquals("Speler 1: 1", status.getText().toString());
    }
}
