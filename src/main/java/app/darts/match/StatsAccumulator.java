package app.darts.match;

import java.util.ArrayList;

/**
 * Merges the statistics of several batches into running totals, highs and visit-weighted averages.
 */
public class StatsAccumulator {
    private float bestAverage = 0;
    private float averageScore = 0;
    private int total180s = 0;
    private int totalLegs = 0;
    private int visitCount = 0;
    private float averageTurn = 0;
    private int highestVisit = 0;
    private int highestCheckout = 0;
    private int total100s = 0;
    private int total140s = 0;
    private int checkoutAttempts = 0;
    private int checkoutsHit = 0;
    private int dartsToWinCount = 0;
    private int dartsToWinTotal = 0;

    public StatsAccumulator() {
    }

    public void accumulate(
            int legs,
            int visits,
            float average,
            float turnAverage,
            int highestScore,
            int checkout,
            ArrayList dartsToWin,
            int count100,
            int count140,
            int count180,
            int attempts,
            int checkouts
    ) {
        // Weighted by visits, so 4 visits at 60 and 2 visits at 45 give (240 + 90) / 6 = 55.
        if (visitCount > 0) {
            // Averages are weighted by the number of visits on each side.
            int combinedVisits = visitCount + visits;
            averageScore = ((visitCount * averageScore) + (visits * average)) / combinedVisits;
            averageTurn = ((visitCount * averageTurn) + (visits * turnAverage)) / combinedVisits;
            visitCount = combinedVisits;
            if (highestScore > highestVisit) {
                highestVisit = highestScore;
            }
            if (checkout > highestCheckout) {
                highestCheckout = checkout;
            }
        } else {
            // With no visits so far, the batch replaces everything, highs included. A batch with 0
            // visits keeps visitCount 0, so the next batch replaces again.
            visitCount = visits;
            averageScore = average;
            averageTurn = turnAverage;
            highestVisit = highestScore;
            highestCheckout = checkout;
        }
        totalLegs += legs;
        total100s += count100;
        total140s += count140;
        total180s += count180;
        checkoutAttempts += attempts;
        checkoutsHit += checkouts;
        // Starts at 0, so only a positive average is ever kept.
        if (average > bestAverage) {
            bestAverage = average;
        }
        // Every element counts toward dartsToWinCount. Only Long elements add to the total,
        // narrowed to int, and others are skipped.
        dartsToWinCount += dartsToWin.size();
        for (int index = 0; index < dartsToWin.size(); index++) {
            try {
                dartsToWinTotal += (int) ((long) ((Long) dartsToWin.get(index)));
            } catch (Exception unused) {
            }
        }
    }

    public float getBestAverage() {
        return bestAverage;
    }

    public float getCheckoutPercent() {
        // 0 unless both counts are positive. Otherwise 3 hits in 12 attempts gives 25.0.
        return (checkoutsHit <= 0 || checkoutAttempts <= 0) ? 0 : ((checkoutsHit * 100.0f) / checkoutAttempts);
    }

    public int getHighestCheckout() {
        return highestCheckout;
    }

    public int getHighestVisit() {
        return highestVisit;
    }

    public int getAverageDartsToWin() {
        // Rounded mean, so a total of 10 over 4 values gives 2.5, which rounds to 3.
        if (dartsToWinCount <= 0 || dartsToWinTotal <= 0) {
            return 0;
        }
        return Math.round(((float) dartsToWinTotal) / dartsToWinCount);
    }

    public float getAverageScore() {
        return averageScore;
    }

    public int getTotal100s() {
        return total100s;
    }

    public int getTotal140s() {
        return total140s;
    }

    public int getTotal180s() {
        return total180s;
    }

    public float getScoringAverage() {
        return averageTurn;
    }

    public int getTotalLegs() {
        return totalLegs;
    }
}
