/*
 * Shows the per-dart entry screen and, when a number button is tapped, pops a double and triple
 * chooser just above it.
 */
package com.dorravia.dartsscoreboard;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.scoreboard.AuthBaseActivity;

public class MatchPerDartActivity extends AuthBaseActivity {

    private LinearLayout doubleTripleLayout;
    private Button doubleButton, tripleButton;

    private void bindViews() {
        doubleTripleLayout = findViewById(R.id.llDoubleTriple);
        doubleButton = findViewById(R.id.btnDouble);
        tripleButton = findViewById(R.id.btnTriple);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_per_dart);

        this.bindViews();
    }

    /**
     * Labels the two buttons with D or T followed by the tapped button's text, so 20 gives D20 and
     * T20.
     */
    public void onNumberClick(View view) {
        Button button = ((Button) view);
        doubleButton.setText("D" + button.getText().toString());
        tripleButton.setText("T" + button.getText().toString());
        doubleTripleLayout.setVisibility(View.VISIBLE);
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 230);
        // Places the chooser at the button's screen x and 300 px above its screen y, 230 px tall;
        // a button at (120, 900) gives margins of 120 left and 600 top.
        params.setMargins(location[0], location[1] - 300, 0, 0);
        doubleTripleLayout.setLayoutParams(params);
    }
}
