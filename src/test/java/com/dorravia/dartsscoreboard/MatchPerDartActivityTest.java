/*
 * Checks that tapping a segment number on the per-dart screen opens the row offering that number's
 * double and triple.
 */
package com.dorravia.dartsscoreboard;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchPerDartActivityTest {

    @Test
    public void tappingANumberOffersItsDoubleAndTriple() {
        MatchPerDartActivity activity = Robolectric.buildActivity(MatchPerDartActivity.class).setup().get();
        ArrayList<View> twenty = new ArrayList<>();
        // Finds the key by its text rather than by id, taking the first view whose text contains
        // "20"; the test relies on that first match being the 20 key.
        activity.getWindow().getDecorView().findViewsWithText(twenty, "20", View.FIND_VIEWS_WITH_TEXT);
        twenty.get(0).performClick();

        assertEquals("D20", ((Button) activity.findViewById(R.id.btnDouble)).getText().toString());
        assertEquals("T20", ((Button) activity.findViewById(R.id.btnTriple)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDoubleTriple).getVisibility());
    }
}
