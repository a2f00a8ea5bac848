/*
 * Checks that the info screen's action bar shows the up arrow, by testing the DISPLAY_HOME_AS_UP
 * bit of its display options, and that selecting android.R.id.home, the item the up arrow sends,
 * finishes the activity.
 */
package com.dorravia.dartsscoreboard.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void opensWithItsToolbarAndUpFinishes() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
