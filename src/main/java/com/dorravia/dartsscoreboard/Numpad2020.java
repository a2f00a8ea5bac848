/*
 * A number pad that reports double attempts and bust state to the match through StatsSink, with
 * the darts count fixed at three. The constructor inflates the pad and wires the auto button and
 * the 0 to 3 attempt buttons to onDoubleAttemptsClick. That handler maps the clicked id to a count
 * and passes it to setDoubleAttempts, which stores the value and highlights exactly one button.
 * The starting value -1 selects auto. recordLeg switches the clear key between clear and bust,
 * while recordVisit leaves the pad unchanged.
 */
package com.dorravia.dartsscoreboard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.darts.match.StatsSink;

public class Numpad2020 extends LinearLayout implements StatsSink {
    /**
     * Holds 0 to 3 from the attempt buttons, or -1 when the auto button is chosen.
     */
    private int doubleAttempts;
    private boolean bust;
    private final Context context;

    final Button clearButton;
    final Button autoButton;
    final Button doubleAttempts0Button;
    final Button doubleAttempts1Button;
    final Button doubleAttempts2Button;
    final Button doubleAttempts3Button;

    @Override
    public boolean isBust() {
        return bust;
    }

    @Override
    public int getDartsUsed() {
        // This pad offers no darts-used choice, so every visit reports three darts.
        return 3;
    }

    @Override
    public int getDoubleAttempts() {
        return doubleAttempts;
    }

    private void onDoubleAttemptsClick(View view) {
        // The auto button, or any id not listed, yields -1.
        this.setDoubleAttempts(
                view.getId() == R.id.btnDoubleAttempts0 ? 0 :
                        view.getId() == R.id.btnDoubleAttempts1 ? 1 :
                                view.getId() == R.id.btnDoubleAttempts2 ? 2 :
                                        view.getId() == R.id.btnDoubleAttempts3 ? 3 : -1);
    }

    public Numpad2020(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.numpad2020, this, true);

        clearButton = findViewById(R.id.btnClear);
        autoButton = findViewById(R.id.btnDoubleAttemptsAuto);
        doubleAttempts0Button = findViewById(R.id.btnDoubleAttempts0);
        doubleAttempts1Button = findViewById(R.id.btnDoubleAttempts1);
        doubleAttempts2Button = findViewById(R.id.btnDoubleAttempts2);
        doubleAttempts3Button = findViewById(R.id.btnDoubleAttempts3);

        View.OnClickListener onClickListener = this::onDoubleAttemptsClick;
        autoButton.setOnClickListener(onClickListener);
        doubleAttempts0Button.setOnClickListener(onClickListener);
        doubleAttempts1Button.setOnClickListener(onClickListener);
        doubleAttempts2Button.setOnClickListener(onClickListener);
        doubleAttempts3Button.setOnClickListener(onClickListener);

        bust = false;
        // -1 highlights the auto button at start.
        setDoubleAttempts(-1);
    }

    @Override
    public void recordVisit(int dartsUsed, int remaining) {
        // no-op
    }

    @Override
    public void recordLeg(boolean hideBust, int remaining) {
        // Without hideBust, 181 or less remaining shows the bust button; any other call restores
        // the clear button.
        if (!hideBust && remaining <= 181) {
            // isBust reads this flag back; remaining 170 without hideBust sets it, and remaining
            // 200 clears it.
            bust = true;
            clearButton.setText(context.getString(R.string.bust));
            clearButton.setBackgroundResource(R.drawable.btn_2014_orange);
        } else {
            bust = false;
            clearButton.setText(context.getString(R.string.clear));
            clearButton.setBackgroundResource(R.drawable.btn_2014_red);
        }
    }

    @Override
    public void setDoubleAttempts(int doubleAttempts) {
        this.doubleAttempts = doubleAttempts;

        final int brightTextColor = Color.parseColor("#9eabb9");
        final int dullTextColor = Color.parseColor("#424e5b");

        // All five buttons are dimmed before the selected one is brightened.
        autoButton.setTextColor(dullTextColor);
        doubleAttempts0Button.setTextColor(dullTextColor);
        doubleAttempts1Button.setTextColor(dullTextColor);
        doubleAttempts2Button.setTextColor(dullTextColor);
        doubleAttempts3Button.setTextColor(dullTextColor);

        Button selected;
        switch (doubleAttempts) {
            // Any value outside 0 to 3, including -1, selects auto, so selected is always set
            // before use.
            default:
                selected = autoButton;
                break;
            case 0:
                selected = doubleAttempts0Button;
                break;
            case 1:
                selected = doubleAttempts1Button;
                break;
            case 2:
                selected = doubleAttempts2Button;
                break;
            case 3:
                selected = doubleAttempts3Button;
                break;
        }

        selected.setTextColor(brightTextColor);
    }

    /**
     * The clear key of this pad removes the last digit typed.
     */
    @Override
    public boolean clearsSingleDigit() {
        return true;
    }
}
