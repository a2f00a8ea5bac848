/*
 * A number pad that reports a visit's darts count and bust state to the match through StatsSink.
 * The constructor inflates the pad, wires the three darts-used buttons to onDartsUsedClick, and
 * starts at three darts and not bust. recordVisit and the buttons both go through setDartsUsed,
 * which stores the count and highlights the matching button. recordLeg switches the clear key
 * between its clear and bust forms. Double attempts are not tracked by this pad.
 */
package com.dorravia.dartsscoreboard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.darts.match.StatsSink;

public class Numpad extends LinearLayout implements StatsSink {
    private int dartsUsed;
    private boolean bust;
    /**
     * Kept to look up the clear and bust label strings.
     */
    private final Context context;

    final Button clearButton;
    final Button dartsUsed1Button;
    final Button dartsUsed2Button;
    final Button dartsUsed3Button;

    @Override
    public boolean isBust() {
        return bust;
    }

    @Override
    public int getDartsUsed() {
        return dartsUsed;
    }

    @Override
    public int getDoubleAttempts() {
        // This pad never records double attempts, so it always reports -1.
        return -1;
    }

    public void onDartsUsedClick(View view) {
        int dartsUsed = -1;
        // Matches the clicked view by identity; any other view leaves the count unchanged.
        if (view == this.dartsUsed1Button) {
            dartsUsed = 1;
        } else if (view == this.dartsUsed2Button) {
            dartsUsed = 2;
        } else if (view == this.dartsUsed3Button) {
            dartsUsed = 3;
        }

        if (dartsUsed != -1) {
            this.setDartsUsed(dartsUsed);
        }
    }

    public Numpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.numpad, this, true);

        clearButton = findViewById(R.id.btnClear);
        dartsUsed1Button = findViewById(R.id.btnDartsUsed1);
        dartsUsed2Button = findViewById(R.id.btnDartsUsed2);
        dartsUsed3Button = findViewById(R.id.btnDartsUsed3);

        View.OnClickListener onClickListener = this::onDartsUsedClick;
        dartsUsed1Button.setOnClickListener(onClickListener);
        dartsUsed2Button.setOnClickListener(onClickListener);
        dartsUsed3Button.setOnClickListener(onClickListener);

        // A new pad starts not bust with three darts selected.
        bust = false;
        setDartsUsed(3);
    }

    @Override
    public void recordVisit(int dartsUsed, int remaining) {
        // The darts count is stored as given. Only 1, 2 or 3 highlight a button.
        setDartsUsed(dartsUsed);
        // The 1-dart button is enabled only at 61 or less remaining and the 2-dart button only at
        // 121 or less; 100 remaining enables the 2 and 3 buttons only.
        dartsUsed1Button.setEnabled(remaining <= 61);
        dartsUsed2Button.setEnabled(remaining <= 121);
        dartsUsed3Button.setEnabled(true);
    }

    @Override
    public void recordLeg(boolean hideBust, int remaining) {
        // Without hideBust, 181 or less remaining turns the clear button into an orange bust
        // button. Any other call restores the red clear button.
        if (!hideBust && remaining <= 181) {
            bust = true;
            clearButton.setText(context.getString(R.string.bust));
            clearButton.setBackgroundResource(R.drawable.btn_2014_orange);
        } else {
            bust = false;
            clearButton.setText(context.getString(R.string.clear));
            clearButton.setBackgroundResource(R.drawable.btn_2014_red);
        }
    }

    /**
     * Ignored, so getDoubleAttempts keeps reporting -1.
     */
    @Override
    public void setDoubleAttempts(int doubleAttempts) {

    }

    public void setDartsUsed(int dartsUsed) {
        this.dartsUsed = dartsUsed;

        // Every button is dimmed first, so at most one is bright afterwards; a count outside 1 to
        // 3 leaves all three dim.
        dartsUsed1Button.setTextColor(Color.parseColor("#424e5b"));
        dartsUsed2Button.setTextColor(Color.parseColor("#424e5b"));
        dartsUsed3Button.setTextColor(Color.parseColor("#424e5b"));

        TextView selectedDartsTextView = null;
        if (dartsUsed == 1) {
            selectedDartsTextView = dartsUsed1Button;
        } else if (dartsUsed == 2) {
            selectedDartsTextView = dartsUsed2Button;
        } else if (dartsUsed == 3) {
            selectedDartsTextView = dartsUsed3Button;
        }

        if (selectedDartsTextView != null) {
            selectedDartsTextView.setTextColor(Color.parseColor("#9eabb9"));
        }
    }

    /**
     * The clear key of this pad empties the whole entry.
     */
    @Override
    public boolean clearsSingleDigit() {
        return false;
    }
}
