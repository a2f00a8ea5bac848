/*
 * Checks the new-game setup screen, where options and players are picked through its dialogs.
 * Starting either writes the choices to default preferences and opens MatchTabbed, or refuses with
 * a toast or snackbar. Dialogs are reached through Robolectric's latest-dialog shadows, so every
 * step opens the dialog it then uses. Each test begins with firebase.auth.uid cleared.
 */
package com.dorravia.dartsscoreboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorravia.dartsscoreboard.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewGameActivityTest {

    @Before
    public void signedOut() {
        System.clearProperty("firebase.auth.uid");
    }

    @Test
    public void twoGuestsStartTheX01MatchForTwoWithTheChosenOptions() {
        NewGameActivity activity = Robolectric.buildActivity(NewGameActivity.class).setup().get();
        // Chooser item 2 gives start score 301 and the Legs option gives match type leg.
        // Length-type item 1 is stored as 2, so stored values are not list positions.
        activity.findViewById(R.id.llStartScore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        activity.findViewById(R.id.tvMatchTypeLegs).performClick();
        activity.findViewById(R.id.llMatchLengthType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        activity.findViewById(R.id.llMatchLengthMinus).performClick();

        // A two-letter name is refused with a toast and the dialog stays open, so it is dismissed
        // here.
        AlertDialog dialog = addPlayer(activity, "Al", false);
        assertEquals(activity.getString(R.string.name_minimum_three_characters), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        addPlayer(activity, "Ann", false);
        addPlayer(activity, "Bob", false);
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.tvPlayer2Name)).getText().toString());

        activity.findViewById(R.id.llStartMatch).performClick();
        // Starting opens MatchTabbed and finishes the setup screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MatchTabbed.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("301", prefs.getString("pref_startscore", ""));
        assertEquals("leg", prefs.getString("pref_matchtype", ""));
        assertEquals(2, prefs.getInt("pref_matchlengthtype", 0));
        assertEquals(2, prefs.getInt("pref_matchlength", 0));
        assertEquals(2, prefs.getInt("pref_numplayers", 0));
        assertEquals("Ann", prefs.getString("pref_player1", ""));
        // The default passed is 0, so -1 was actually written for the guest in the second seat.
        assertEquals(-1, prefs.getLong("pref_bot2id", 0));
    }

    @Test
    public void startNeedsPlayersNotOnlyBotsAndAtMostOneBot() {
        NewGameActivity activity = Robolectric.buildActivity(NewGameActivity.class).setup().get();
        // With no players, start is refused with a toast.
        activity.findViewById(R.id.llStartMatch).performClick();
        assertEquals(activity.getString(R.string.add_players_first), ShadowToast.getTextOfLatestToast());

        // A bot alone is refused with a snackbar.
        addPlayer(activity, null, true);
        activity.findViewById(R.id.llStartMatch).performClick();
        assertEquals(activity.getString(R.string.not_only_bots_allowed), latestSnackbar(activity));
        // the first message times out, so the next is not queued behind it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        addPlayer(activity, "Ann", false);
        // A second bot next to a guest is refused as well.
        addPlayer(activity, null, true);
        activity.findViewById(R.id.llStartMatch).performClick();
        assertEquals(activity.getString(R.string.maximum_one_bot_allowed), latestSnackbar(activity));
        // None of the refused starts launched an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Fills the add-player dialog as a guest name or as a dart bot and taps OK. */
    private static AlertDialog addPlayer(NewGameActivity activity, String name, boolean bot) {
        activity.findViewById(R.id.tvAddPlayer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For a bot, the radio button is chosen and the name field is left as it is.
        if (bot) dialog.findViewById(R.id.rbLinkDartbot).performClick();
        else ((EditText) dialog.findViewById(R.id.etGuestPlayerName)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String latestSnackbar(NewGameActivity activity) {
        // Idling lets the posted snackbar be added; it is read from the last child of the content
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView text = content.getChildAt(content.getChildCount() - 1).findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }
}
