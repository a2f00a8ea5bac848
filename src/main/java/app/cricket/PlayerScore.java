/*
 * Keeps one player's cricket board: marks per number, the current turn's three dart slots,
 * archived turns and the views that show them. CricketGame drives it. endTurn seeds marks at each
 * leg start, startTurn opens a Turn, recordThrow fills slots 1 to 3 and updates marks, and
 * undoThrow or removeLastTurn reverse that. Every mark change ends in updateScore, which
 * recomputes the score from all marks and redraws each row. A bot player also asks a ReelGenerator
 * where its dart lands.
 */
package app.cricket;

import android.widget.TextView;

import com.dorravia.dartsscoreboard.R;

import app.reel.ReelGenerator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Board state of one player. marksByNumber is empty until endTurn seeds it, and getMarks,
 * isNumberOpen and the score sum unbox its values, so endTurn must run first. roundTurns holds
 * this round's turns; endTurn moves them to pastTurns.
 */
public class PlayerScore {
    /**
     * May be null; only endTurn writes to it, putting a dot on the player who opens the leg.
     */
    private final TextView activeIndicator;
    private final ArrayList<Turn> roundTurns = new ArrayList<>();
    /**
     * Slot 1 to 3 that the next dart fills; it returns to 1 after the third dart and on
     * deactivate.
     */
    private int currentThrow;
    private final boolean botEnabled;
    private ReelGenerator bot;
    private final boolean includeBull;
    private final HashMap<Integer, Integer> marksByNumber = new HashMap<>();
    private final String name;
    /**
     * Turns of finished legs, read only by getStatistics.
     */
    private final ArrayList<Turn> pastTurns;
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
    private final int lowestNumber;
    private final TextView turnCountView;
    private boolean turnActive;

    public PlayerScore(String name, int lowestNumber, boolean includeBull, long botId, TextView activeIndicator, TextView nameView, TextView turnCountView, TextView scoreView, NumberRow row20, NumberRow row19, NumberRow row18, NumberRow row17, NumberRow row16, NumberRow row15, NumberRow row14, NumberRow row13, NumberRow row12, NumberRow row11, NumberRow row10, NumberRow row25, TextView throw1View, TextView throw2View, TextView throw3View) {
        this.pastTurns = new ArrayList<>();
        this.name = name;
        // endTurn seeds marks from 20 down to lowestNumber, and updateScore adds each of 14 to 10
        // only when lowestNumber is at or below it.
        this.lowestNumber = lowestNumber;
        this.includeBull = includeBull;
        this.activeIndicator = activeIndicator;
        this.turnCountView = turnCountView;
        this.scoreView = scoreView;
        // -1 means no bot; any other value is passed to ReelGenerator.
        this.botEnabled = botId != -1;
        this.row20 = row20;
        this.row19 = row19;
        this.row18 = row18;
        this.row17 = row17;
        this.row16 = row16;
        this.row15 = row15;
        this.row14 = row14;
        this.row13 = row13;
        this.row12 = row12;
        this.row11 = row11;
        this.row10 = row10;
        this.row25 = row25;
        this.throw1View = throw1View;
        this.throw2View = throw2View;
        this.throw3View = throw3View;
        this.turnCount = 0;
        this.score = 0;
        this.currentThrow = 1;
        this.turnActive = false;
        // isBot reads botEnabled, set above, so the generator is built only when botId is not -1.
        if (isBot()) {
            this.bot = new ReelGenerator(botId);
        }
        // nameView only shows the name and is not kept.
        if (nameView != null) {
            nameView.setText(name);
        }
        if (turnCountView != null) {
            this.turnCountView.setText(Integer.toString(this.turnCount));
        }
        if (scoreView != null) {
            this.scoreView.setText(Integer.toString(this.score));
        }
    }

    /**
     * Numbers 20 to 15 are always read, so lowestNumber must be 15 or lower for them to be seeded.
     * Lower numbers and bull are added only when in play, and each call redraws every row.
     */
    private void updateScore() {
        int total = computeNumberScore(20, this.row20) + computeNumberScore(19, this.row19) + computeNumberScore(18, this.row18) + computeNumberScore(17, this.row17) + computeNumberScore(16, this.row16) + computeNumberScore(15, this.row15);
        if (this.lowestNumber <= 14) {
            total += computeNumberScore(14, this.row14);
        }
        if (this.lowestNumber <= 13) {
            total += computeNumberScore(13, this.row13);
        }
        if (this.lowestNumber <= 12) {
            total += computeNumberScore(12, this.row12);
        }
        if (this.lowestNumber <= 11) {
            total += computeNumberScore(11, this.row11);
        }
        if (this.lowestNumber <= 10) {
            total += computeNumberScore(10, this.row10);
        }
        if (this.includeBull) {
            total += computeNumberScore(25, this.row25);
        }
        this.score = total;
        this.scoreView.setText(Integer.toString(this.score));
    }

    // marks beyond the third score the number's value
    private int computeNumberScore(int number, NumberRow row) {
        // Example: 5 marks on 18 draws 3 marks and scores (5-3)*18 = 36; 2 marks draws 2 and
        // scores 0.
        int points = this.marksByNumber.get(number);
        if (points <= 3) {
            row.setMarks(this.marksByNumber.get(number));
            points = 0;
        } else {
            row.setMarks(3);
            points = (points - 3) * number;
        }
        row.setScoreText(points);
        return points;
    }

    /**
     * During an active turn only the slot about to be thrown is highlighted, and a slot outside 1
     * to 3 leaves the backgrounds unchanged. Idle players show all three as no_turn.
     */
    private void updateThrowHighlights() {
        if (this.turnActive) {
            if (this.currentThrow == 1) {
                this.throw1View.setBackgroundResource(R.drawable.active_throw);
                this.throw2View.setBackgroundResource(R.drawable.inactive_throw);
                this.throw3View.setBackgroundResource(R.drawable.inactive_throw);
                return;
            } else if (this.currentThrow == 2) {
                this.throw1View.setBackgroundResource(R.drawable.inactive_throw);
                this.throw2View.setBackgroundResource(R.drawable.active_throw);
                this.throw3View.setBackgroundResource(R.drawable.inactive_throw);
                return;
            } else if (this.currentThrow != 3) {
                return;
            } else {
                this.throw1View.setBackgroundResource(R.drawable.inactive_throw);
                this.throw2View.setBackgroundResource(R.drawable.inactive_throw);
                this.throw3View.setBackgroundResource(R.drawable.active_throw);
                return;
            }
        }
        this.throw1View.setBackgroundResource(R.drawable.no_turn);
        this.throw2View.setBackgroundResource(R.drawable.no_turn);
        this.throw3View.setBackgroundResource(R.drawable.no_turn);
    }

    public void incrementTurnCount() {
        this.turnCount++;
        this.turnCountView.setText(Integer.toString(this.turnCount));
    }

    /**
     * Requires startTurn to have added a Turn, since the dart is stored in the latest one at the
     * current slot before the slot advances.
     */
    public void recordThrow(DartThrow dartThrow, boolean othersClosed) {
        int newMarks;
        String label = dartThrow.describe();
        // The stored object is the same one setMarks may lower below, so undoThrow later subtracts
        // the capped marks.
        this.roundTurns.get(this.roundTurns.size() - 1).setThrow(this.currentThrow, dartThrow);
        // describe would print 0 for a miss; the slot shows a dash instead.
        if (dartThrow.getValue() == 0) {
            label = "-";
        }
        if (this.currentThrow != 1) {
            if (this.currentThrow != 2) {
                if (this.currentThrow == 3) {
                    this.throw3View.setText(label);
                    this.currentThrow = 1;
                }
            } else {
                this.throw2View.setText(label);
                this.currentThrow = 3;
            }
        } else {
            this.throw1View.setText(label);
            this.currentThrow = 2;
        }
        int value = dartThrow.getValue();
        // A miss (value 0) or a number not in play leaves marks untouched.
        if (this.marksByNumber.containsKey(value)) {
            int oldMarks = this.marksByNumber.get(value);
            int marks = dartThrow.getMarks();
            int total = oldMarks + marks;
            // Example: 2 marks plus a triple makes 5. If everyone else has closed, the dart keeps
            // 1 mark and the number stops at 3; otherwise 5 is kept and 2 marks score.
            if (oldMarks < 3 && total > 3 && othersClosed) {
                // the throw closes a number everyone else has closed, so extra marks do not count
                dartThrow.setMarks(3 - oldMarks);
                newMarks = 3;
            } else {
                newMarks = total;
            }
            this.marksByNumber.put(dartThrow.getValue(), newMarks);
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

    /**
     * Bull targets go through rollBonus; every other number goes through pickNearby with the aimed
     * marks.
     */
    public app.darts.match.DartThrow simulateThrow(int number, int marks) {
        if (this.bot == null) {
            // Without a bot the throw is always a single 1.
            return new app.darts.match.DartThrow(1, 1, false);
        }
        if (number == 25) {
            return this.bot.rollBonus(false);
        }
        return this.bot.pickNearby(number, marks, false);
    }

    /**
     * Unboxes the stored count, so it works only for numbers seeded by endTurn.
     */
    public int getMarks(int number) {
        return this.marksByNumber.get(number);
    }

    /**
     * Counts marks, not points: each turn's total is the sum of multipliers of its non-missed
     * darts, taken from this leg's and earlier legs' turns alike. Turns without a first dart
     * report -1 and are skipped. Turns of 5 to 9 marks are tallied. The average is marks per three
     * darts, e.g. 12 marks in 5 darts gives 12/5*3 = 7.2, and -1 when no dart was thrown.
     */
    public PlayerStats getStatistics() {
        int points = 0;
        int darts = 0;
        int nines = 0;
        int fives = 0;
        int sixes = 0;
        int sevens = 0;
        int eights = 0;
        for (Turn turn : this.roundTurns) {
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
        for (Turn turn : this.pastTurns) {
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
        // The cast applies to points before the division, so the fraction is kept.
        float average = darts > 0 ? (float) points / darts * 3.0f : -1.0f;
        return new PlayerStats(average, fives, sixes, sevens, eights, nines);
    }

    public int getScore() {
        return this.score;
    }

    /**
     * Looks only at seeded numbers; before the first endTurn the map is empty and this returns
     * true.
     */
    public boolean isAllNumbersClosed() {
        for (Integer marks : this.marksByNumber.values()) {
            if (marks < 3) {
                return false;
            }
        }
        return true;
    }

    public boolean isNumberOpen(int number) {
        return this.marksByNumber.get(number) < 3;
    }

    /**
     * A lone Turn with an empty first slot, as startTurn leaves it, counts as nothing thrown; two
     * or more turns always count, even if the latest is empty.
     */
    public boolean hasThrows() {
        if (this.roundTurns.size() == 0) {
            return false;
        }
        return this.roundTurns.size() != 1 || this.roundTurns.get(0).getThrow(1) != null;
    }

    public boolean isBot() {
        return this.botEnabled;
    }

    /**
     * Drops the latest Turn and shows the darts of the one before. If no turn remains or one of
     * its slots is null, the catch leaves the views as far as they were set.
     */
    public void removeLastTurn() {
        if (this.roundTurns.size() > 0) {
            this.roundTurns.remove(this.roundTurns.size() - 1);
        }
        try {
            Turn turn = this.roundTurns.get(this.roundTurns.size() - 1);
            this.throw1View.setText(turn.getThrow(1).describe());
            this.throw2View.setText(turn.getThrow(2).describe());
            this.throw3View.setText(turn.getThrow(3).describe());
        } catch (Exception unused) {
        }
    }

    public void startTurn() {
        this.turnActive = true;
        this.currentThrow = 1;
        this.roundTurns.add(new Turn());
        this.throw1View.setText("");
        this.throw2View.setText("");
        this.throw3View.setText("");
        updateThrowHighlights();
    }

    /**
     * Unlike startTurn, no Turn is added and slot 3 is reopened, so after an undo the next dart
     * replaces the last dart of the existing turn.
     */
    public void resumeTurn() {
        this.turnActive = true;
        this.currentThrow = 3;
        updateThrowHighlights();
    }

    /**
     * starting marks the player who opens the leg with a dot, and the closing updateScore redraws
     * every row at zero.
     */
    public void endTurn(boolean starting) {
        // Runs only from CricketGame.resetRound, when a leg starts: the marks of the leg before
        // reset to 0 for every number.
        this.pastTurns.addAll(this.roundTurns);
        this.roundTurns.clear();
        for (int i = 20; i >= this.lowestNumber; i--) {
            this.marksByNumber.put(i, 0);
        }
        if (this.includeBull) {
            this.marksByNumber.put(25, 0);
        }
        this.throw1View.setText("");
        this.throw2View.setText("");
        this.throw3View.setText("");
        if (this.activeIndicator != null) {
            if (starting) {
                this.activeIndicator.setText("•");
            } else {
                this.activeIndicator.setText("");
            }
        }
        updateScore();
    }

    /**
     * Leaves turns and marks alone; only the slot and the highlights are reset.
     */
    public void deactivate() {
        this.turnActive = false;
        this.currentThrow = 1;
        updateThrowHighlights();
    }

    /**
     * After the slot is cleared, currentThrow points at it, so the next recorded dart fills it
     * again. Example: 5 marks on 20 minus an undone triple of 3 marks leaves 2. With no turns,
     * only the views are redrawn.
     */
    public void undoThrow(int slot) {
        if (this.roundTurns.size() > 0) {
            // Expects dart slot of the latest turn to be set. Its stored marks, already capped by
            // recordThrow, are subtracted.
            DartThrow dartThrow = this.roundTurns.get(this.roundTurns.size() - 1).getThrow(slot);
            int value = dartThrow.getValue();
            if (this.marksByNumber.containsKey(value)) {
                this.marksByNumber.put(dartThrow.getValue(), this.marksByNumber.get(value) - dartThrow.getMarks());
            }
            this.roundTurns.get(this.roundTurns.size() - 1).setThrow(slot, null);
            if (slot == 1) {
                this.throw1View.setText("");
            } else if (slot == 2) {
                this.throw2View.setText("");
            } else if (slot == 3) {
                this.throw3View.setText("");
            }
            this.currentThrow = slot;
        }
        updateThrowHighlights();
        updateScore();
    }

    public int getCurrentThrow() {
        return this.currentThrow;
    }
}
