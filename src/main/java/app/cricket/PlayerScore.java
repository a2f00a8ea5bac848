package app.cricket;

import android.widget.TextView;

import com.dorravia.dartsscoreboard.R;

import app.reel.ReelGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Board state of one player. marksByNumber is empty until endTurn seeds it, and getMarks,
 * isNumberOpen and the score sum unbox its values, so endTurn must run first. currentTurn holds
 * this round's turns; endTurn moves them to pastTurns.
 */
public class PlayerScore {
    private final TextView activeIndicator;
    private final ArrayList currentTurn = new ArrayList();
    private int currentThrow;
    private final boolean helperEnabled;
    private ReelGenerator helper;
    private final boolean includeBull;
    private final HashMap marksByNumber = new HashMap();
    private final String name;
    private final ArrayList pastTurns;
    private final NumberRow row10;
    private final NumberRow row11;
    private final NumberRow row12;
    private final NumberRow row13;
    private final NumberRow row14;
    private final NumberRow row15;
    private final NumberRow row16;
    private final NumberRow row17;
    private final NumberRow row18;
    private final NumberRow row19;
    private final NumberRow row20;
    private final NumberRow row25;
    private int score;
    private final TextView scoreView;
    private final TextView throw1View;
    private final TextView throw2View;
    private final TextView throw3View;
    private int turnCount;
    private final int turnCountNum;
    private final TextView turnCountView;
    private boolean turnActive;

    public PlayerScore(String str, int i, boolean z, long j, TextView textView, TextView textView2, TextView textView3, TextView textView4, NumberRow numberRow, NumberRow numberRow2, NumberRow numberRow3, NumberRow numberRow4, NumberRow numberRow5, NumberRow numberRow6, NumberRow numberRow7, NumberRow numberRow8, NumberRow numberRow9, NumberRow numberRow10, NumberRow numberRow11, NumberRow numberRow12, TextView textView5, TextView textView6, TextView textView7) {
        this.pastTurns = new ArrayList();
        this.name = str;
        // turnCountNum acts as the lowest target number. endTurn seeds marks from 20 down to it,
        // and updateScore adds each of 14 to 10 only when turnCountNum is at or below it.
        this.turnCountNum = i;
        this.includeBull = z;
        this.activeIndicator = textView;
        this.turnCountView = textView3;
        this.scoreView = textView4;
        // -1 disables the helper; any other value is passed to ReelGenerator.
        this.helperEnabled = j != -1;
        this.row20 = numberRow;
        this.row19 = numberRow2;
        this.row18 = numberRow3;
        this.row17 = numberRow4;
        this.row16 = numberRow5;
        this.row15 = numberRow6;
        this.row14 = numberRow7;
        this.row13 = numberRow8;
        this.row12 = numberRow9;
        this.row11 = numberRow10;
        this.row10 = numberRow11;
        this.row25 = numberRow12;
        this.throw1View = textView5;
        this.throw2View = textView6;
        this.throw3View = textView7;
        this.turnCount = 0;
        this.score = 0;
        this.currentThrow = 1;
        this.turnActive = false;
        if (isHelperEnabled()) {
            this.helper = new ReelGenerator(j);
        }
        // textView2 only shows the name and is not kept.
        if (textView2 != null) {
            textView2.setText(str);
        }
        if (textView3 != null) {
            this.turnCountView.setText(Integer.toString(this.turnCount));
        }
        if (textView4 != null) {
            this.scoreView.setText(Integer.toString(this.score));
        }
    }

    private void updateScore() {
        // 20 down to 15 always count.
        int computeNumberScore = computeNumberScore(20, this.row20) + computeNumberScore(19, this.row19) + computeNumberScore(18, this.row18) + computeNumberScore(17, this.row17) + computeNumberScore(16, this.row16) + computeNumberScore(15, this.row15);
        if (this.turnCountNum <= 14) {
            computeNumberScore += computeNumberScore(14, this.row14);
        }
        if (this.turnCountNum <= 13) {
            computeNumberScore += computeNumberScore(13, this.row13);
        }
        if (this.turnCountNum <= 12) {
            computeNumberScore += computeNumberScore(12, this.row12);
        }
        if (this.turnCountNum <= 11) {
            computeNumberScore += computeNumberScore(11, this.row11);
        }
        if (this.turnCountNum <= 10) {
            computeNumberScore += computeNumberScore(10, this.row10);
        }
        if (this.includeBull) {
            computeNumberScore += computeNumberScore(25, this.row25);
        }
        this.score = computeNumberScore;
        this.scoreView.setText(Integer.toString(this.score));
    }

    // marks beyond the third score the number's value
    private int computeNumberScore(int i, NumberRow numberRow) {
        int intValue = ((Integer) this.marksByNumber.get(Integer.valueOf(i))).intValue();
        // The image shows at most 3 marks.
        if (intValue <= 3) {
            numberRow.setMarks(((Integer) this.marksByNumber.get(Integer.valueOf(i))).intValue());
            intValue = 0;
        } else {
            numberRow.setMarks(3);
            // 5 marks on 20 show three marks and score (5-3)*20 = 40.
            intValue = (intValue - 3) * i;
        }
        numberRow.setScoreText(intValue);
        return intValue;
    }

    private void updateThrowHighlights() {
        if (this.turnActive) {
            int i = this.currentThrow;
            if (i == 1) {
                this.throw1View.setBackgroundResource(R.drawable.active_throw);
                this.throw2View.setBackgroundResource(R.drawable.inactive_throw);
                this.throw3View.setBackgroundResource(R.drawable.inactive_throw);
                return;
            } else if (i == 2) {
                this.throw1View.setBackgroundResource(R.drawable.inactive_throw);
                this.throw2View.setBackgroundResource(R.drawable.active_throw);
                this.throw3View.setBackgroundResource(R.drawable.inactive_throw);
                return;
            } else if (i != 3) {
                return;
            } else {
                this.throw1View.setBackgroundResource(R.drawable.inactive_throw);
                this.throw2View.setBackgroundResource(R.drawable.inactive_throw);
                this.throw3View.setBackgroundResource(R.drawable.active_throw);
                return;
            }
        }
        // Outside a turn, all three slots show the no-turn background.
        this.throw1View.setBackgroundResource(R.drawable.no_turn);
        this.throw2View.setBackgroundResource(R.drawable.no_turn);
        this.throw3View.setBackgroundResource(R.drawable.no_turn);
    }

    public void incrementTurnCount() {
        this.turnCount++;
        this.turnCountView.setText(Integer.toString(this.turnCount));
    }

    public void recordThrow(DartThrow dartThrow, boolean z) {
        int i;
        String describe = dartThrow.describe();
        ArrayList arrayList = this.currentTurn;
        ((Turn) arrayList.get(arrayList.size() - 1)).setThrow(this.currentThrow, dartThrow);
        if (dartThrow.getValue() == 0) {
            describe = "-";
        }
        int i2 = this.currentThrow;
        // currentThrow cycles 1, 2, 3, then back to 1.
        if (i2 != 1) {
            if (i2 != 2) {
                if (i2 == 3) {
                    this.throw3View.setText(describe);
                    this.currentThrow = 1;
                }
            } else {
                this.throw2View.setText(describe);
                this.currentThrow = 3;
            }
        } else {
            this.throw1View.setText(describe);
            this.currentThrow = 2;
        }
        int value = dartThrow.getValue();
        // A miss (0) or a number outside the board changes no marks.
        if (this.marksByNumber.containsKey(Integer.valueOf(value))) {
            int intValue = ((Integer) this.marksByNumber.get(Integer.valueOf(value))).intValue();
            int marks = dartThrow.getMarks();
            int i3 = intValue + marks;
            if (intValue < 3 && i3 > 3 && z) {
                // the throw closes a number everyone else has closed, so extra marks do not count
                dartThrow.setMarks(3 - intValue);
                // The dart keeps only the marks actually added. 2 marks plus a triple stores 3 and
                // sets the dart to 1, so undoThrow subtracts exactly 1.
                i = 3;
            } else {
                i = i3;
            }
            this.marksByNumber.put(Integer.valueOf(dartThrow.getValue()), Integer.valueOf(i));
        }
        updateThrowHighlights();
        updateScore();
    }

    public String getTurnCountText() {
        return Integer.toString(this.turnCount);
    }

    public String getName() {
        return this.name;
    }

    public app.darts.match.DartThrow getCheckoutSuggestion(int i, int i2) {
        ReelGenerator reelGenerator = this.helper;
        if (reelGenerator == null) {
            // Without a helper the suggestion is always a single 1.
            return new app.darts.match.DartThrow(1, 1, false);
        }
        // Bull uses rollBonus; other numbers go to pickNearby with the requested marks.
        if (i == 25) {
            return reelGenerator.rollBonus(false);
        }
        return reelGenerator.pickNearby(i, i2, false);
    }

    public int getMarks(int i) {
        return ((Integer) this.marksByNumber.get(Integer.valueOf(i))).intValue();
    }

    public PlayerStats getStatistics() {
        int points = 0;
        int darts = 0;
        int nines = 0;
        int fives = 0;
        int sixes = 0;
        int sevens = 0;
        int eights = 0;
        for (Turn turn : (ArrayList<Turn>) this.currentTurn) {
            ThrowTotals totals = turn.getTotals();
            // Turns with no first dart report -1 and are skipped. Points are marks hit, and turns
            // of 5 to 9 marks are tallied.
            if (totals.getDarts() >= 0) {
                int turnPoints = totals.getPoints();
                points += turnPoints;
                darts += totals.getDarts();
                if (turnPoints == 9) {
                    nines++;
                } else if (turnPoints == 8) {
                    eights++;
                } else if (turnPoints == 7) {
                    sevens++;
                } else if (turnPoints == 6) {
                    sixes++;
                } else if (turnPoints == 5) {
                    fives++;
                }
            }
        }
        for (Turn turn : (ArrayList<Turn>) this.pastTurns) {
            ThrowTotals totals = turn.getTotals();
            if (totals.getDarts() >= 0) {
                int turnPoints = totals.getPoints();
                points += turnPoints;
                darts += totals.getDarts();
                if (turnPoints == 9) {
                    nines++;
                } else if (turnPoints == 8) {
                    eights++;
                } else if (turnPoints == 7) {
                    sevens++;
                } else if (turnPoints == 6) {
                    sixes++;
                } else if (turnPoints == 5) {
                    fives++;
                }
            }
        }
        // Marks per three darts: 12 marks in 9 darts gives 12/9*3 = 4.0. Returns -1 when no dart
        // has been thrown.
        float average = darts > 0 ? (float) points / darts * 3.0f : -1.0f;
        return new PlayerStats(average, fives, sixes, sevens, eights, nines);
    }

    public int getScore() {
        return this.score;
    }

    public boolean isAllNumbersClosed() {
        // With no entries this returns true.
        for (Integer num : (Collection<Integer>) this.marksByNumber.values()) {
            if (num.intValue() < 3) {
                return false;
            }
        }
        return true;
    }

    public boolean isNumberOpen(int i) {
        return ((Integer) this.marksByNumber.get(Integer.valueOf(i))).intValue() < 3;
    }

    public boolean hasThrows() {
        if (this.currentTurn.size() == 0) {
            return false;
        }
        // A single turn with no first dart counts as nothing thrown.
        return this.currentTurn.size() != 1 || ((Turn) this.currentTurn.get(0)).getThrow(1) != null;
    }

    public boolean isHelperEnabled() {
        return this.helperEnabled;
    }

    public void removeLastTurn() {
        if (this.currentTurn.size() > 0) {
            ArrayList arrayList = this.currentTurn;
            arrayList.remove(arrayList.size() - 1);
        }
        try {
            ArrayList arrayList2 = this.currentTurn;
            // After the last turn is dropped, the darts of the turn before it are shown. With no
            // turn left or a missing dart, the exception is ignored and the views keep what was
            // already set.
            Turn turn = (Turn) arrayList2.get(arrayList2.size() - 1);
            this.throw1View.setText(turn.getThrow(1).describe());
            this.throw2View.setText(turn.getThrow(2).describe());
            this.throw3View.setText(turn.getThrow(3).describe());
        } catch (Exception unused) {
        }
    }

    public void startTurn() {
        this.turnActive = true;
        this.currentThrow = 1;
        // Each turn gets a new Turn entry that recordThrow fills.
        this.currentTurn.add(new Turn());
        this.throw1View.setText("");
        this.throw2View.setText("");
        this.throw3View.setText("");
        updateThrowHighlights();
    }

    public void resumeTurn() {
        this.turnActive = true;
        // Resumes on the third dart, as used when an undo hands the turn back.
        this.currentThrow = 3;
        updateThrowHighlights();
    }

    public void endTurn(boolean z) {
        // Runs only from CricketGame.resetRound, when a leg starts: the marks of the leg before
        // reset to 0 for every number.
        this.pastTurns.addAll(this.currentTurn);
        this.currentTurn.clear();
        for (int i = 20; i >= this.turnCountNum; i--) {
            this.marksByNumber.put(Integer.valueOf(i), 0);
        }
        if (this.includeBull) {
            this.marksByNumber.put(25, 0);
        }
        this.throw1View.setText("");
        this.throw2View.setText("");
        this.throw3View.setText("");
        if (this.activeIndicator instanceof TextView) {
            // Only the player starting the round gets the "•" marker.
            if (z) {
                this.activeIndicator.setText("•");
            } else {
                this.activeIndicator.setText("");
            }
        }
        updateScore();
    }

    public void deactivate() {
        this.turnActive = false;
        this.currentThrow = 1;
        updateThrowHighlights();
    }

    public void undoThrow(int i) {
        // With no turns, only the views are refreshed.
        if (this.currentTurn.size() > 0) {
            ArrayList arrayList = this.currentTurn;
            // Expects dart i of the latest turn to be set. Its stored marks, already capped by
            // recordThrow, are subtracted.
            DartThrow dartThrow = ((Turn) arrayList.get(arrayList.size() - 1)).getThrow(i);
            int value = dartThrow.getValue();
            if (this.marksByNumber.containsKey(Integer.valueOf(value))) {
                this.marksByNumber.put(Integer.valueOf(dartThrow.getValue()), Integer.valueOf(((Integer) this.marksByNumber.get(Integer.valueOf(value))).intValue() - dartThrow.getMarks()));
            }
            ArrayList arrayList2 = this.currentTurn;
            ((Turn) arrayList2.get(arrayList2.size() - 1)).setThrow(i, null);
            if (i == 1) {
                this.throw1View.setText("");
            } else if (i == 2) {
                this.throw2View.setText("");
            } else if (i == 3) {
                this.throw3View.setText("");
            }
            // The emptied slot becomes the next dart to throw.
            this.currentThrow = i;
        }
        updateThrowHighlights();
        updateScore();
    }

    public int getCurrentThrow() {
        return this.currentThrow;
    }
}
