/*
 * Opens UserSettingsActivity with and without a running ad-free period and checks that
 * premium-only choices are refused or stored. Both tests share the app's default SharedPreferences
 * through prefs. The second first writes pref_noadsuntiltimestamp one hour ahead, which the test
 * expects to unlock the numpad choice and the dartbot speed dialog.
 */
package com.dorravia.dartsscoreboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorravia.dartsscoreboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {
    /**
     * The preferences file the activity is expected to read and write; Robolectric resets it
     * between tests, so no value carries over.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void withoutPremiumEveryChoiceIsRefused() {
        UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // With no stored speed the label reads Standard.
        assertEquals("Standard", ((TextView) activity.findViewById(R.id.tvDartbotSpeedValue)).getText().toString());

        activity.findViewById(R.id.rb_input_2020).performClick();
        assertEquals(activity.getString(R.string.only_available_for_premium), ShadowToast.getTextOfLatestToast());
        // A refused choice leaves the classic input checked and writes no pref_numpad key at all.
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_input_classic)).isChecked());
        assertFalse(prefs.contains("pref_numpad"));

        activity.findViewById(R.id.ivChangePreferredSetting1).performClick();
        activity.findViewById(R.id.tvDartbotSpeedValue).performClick();
        // Without premium, neither the preferred-setting icon nor the speed label may open a
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // clickMenuItem reports whether the home item was handled, and the up arrow is expected to
        // finish the screen.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whileAnAdFreePeriodRunsChoicesAreStored() {
        // 3600000 ms is one hour from now; commit writes synchronously, so the activity already
        // sees the value when it is created.
        prefs.edit().putLong("pref_noadsuntiltimestamp", System.currentTimeMillis() + 3600000L).commit();
        UserSettingsActivity activity = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();

        activity.findViewById(R.id.rb_input_2020).performClick();
        assertEquals(1, prefs.getInt("pref_numpad", 0));

        activity.findViewById(R.id.ivChangeDartbotSpeed).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(4);
        // Runs the dialog's posted dismissal and listener work before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The getInt default of 2 makes this fail when nothing was written; list index 4 is stored
        // as 4 and labelled Very slow.
        assertEquals(4, prefs.getInt("pref_prefdartbotspeed", 2));
        assertEquals("Very slow", ((TextView) activity.findViewById(R.id.tvDartbotSpeedValue)).getText().toString());
    }
}
