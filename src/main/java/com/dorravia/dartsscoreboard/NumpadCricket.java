/*
 * Compound view that inflates its own layout and keeps one multiplier, 1 to 3, shown across three
 * buttons. All three buttons share one listener that maps the clicked view to its multiplier.
 * setTuple keeps the stored value and the buttons' selected state in step.
 */
package com.dorravia.dartsscoreboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Single / double / triple selector of the cricket screen. The chosen multiplier is shown by
 * selecting its button.
 */
public class NumpadCricket extends LinearLayout {
    private int tuple;

    final TextView singleButton;
    final TextView doubleButton;
    final TextView tripleButton;

    public NumpadCricket(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this layout, so the findViewById calls below search the inflated children.
        inflater.inflate(R.layout.numpad_cricket, this, true);

        singleButton = findViewById(R.id.btnSingle);
        doubleButton = findViewById(R.id.btnDouble);
        tripleButton = findViewById(R.id.btnTriple);

        View.OnClickListener onClickListener = this::onTupleClick;
        singleButton.setOnClickListener(onClickListener);
        doubleButton.setOnClickListener(onClickListener);
        tripleButton.setOnClickListener(onClickListener);

        // Starting on single means getTuple never returns the field's default 0 after
        // construction.
        setTuple(1);
    }

    public void onTupleClick(View view) {
        if (view == this.singleButton) {
            setTuple(1);
        } else if (view == this.doubleButton) {
            setTuple(2);
        } else if (view == this.tripleButton) {
            setTuple(3);
        }
    }

    /**
     * 1 = single, 2 = double, 3 = triple.
     */
    public int getTuple() {
        return tuple;
    }

    /**
     * Exactly one button is selected for 1 to 3; any other value is stored but leaves no button
     * selected.
     */
    public void setTuple(int tuple) {
        this.tuple = tuple;

        singleButton.setSelected(tuple == 1);
        doubleButton.setSelected(tuple == 2);
        tripleButton.setSelected(tuple == 3);
    }
}
