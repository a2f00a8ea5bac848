/*
 * Builds RemoveAdsActivity under Robolectric and checks its fallback screen: the spinner and
 * purchase button are hidden, the no-connection text and reward row show, and a check-internet
 * toast appears both at start and when the watch-video button is tapped.
 */
package com.dorravia.dartsscoreboard.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dorravia.dartsscoreboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

    @Test
    public void withoutPlayBillingAndWithoutAnAdTheScreenStaysUnpaid() {
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        // Runs main-thread tasks posted during setup, so the asserts see the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.pbLoadingPremium).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoGoogleConnection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnPurchaseSkuAdFree).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRewardAdFree).getVisibility());
        assertEquals(activity.getString(R.string.wrong_check_internet), ShadowToast.getTextOfLatestToast());

        // Clears the startup toast, so the next assert proves the click raised it again.
        ShadowToast.reset();
        activity.findViewById(R.id.btnWatchVideo).performClick();
        assertEquals(activity.getString(R.string.wrong_check_internet), ShadowToast.getTextOfLatestToast());
        // -1 is the default passed in, so this passes only if no ad-free timestamp was written.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getLong("pref_noadsuntiltimestamp", -1));
    }
}
