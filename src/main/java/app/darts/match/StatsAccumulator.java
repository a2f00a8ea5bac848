package app.darts.match;

import java.util.ArrayList;

/**
 * Merges the statistics of several batches into running totals, highs and leg-weighted averages.
 */
public class StatsAccumulator {
    private float bestAverage = 0;
    private float averageScore = 0;
    private int totalHits = 0;
    private int totalDarts = 0;
    private int legCount = 0;
    private float averageTurn = 0;
    private int highestVisit = 0;
    private int highestCheckout = 0;
    private int totalScore = 0;
    private int totalTons = 0;
    private int checkoutAttempts = 0;
    private int checkoutsHit = 0;
    private int valueCount = 0;
    private int totalValues = 0;

    public StatsAccumulator() {
    }

    public void accumulate(
            int darts,
            int legs,
            float average,
            float turnAverage,
            int visit,
            int checkout,
            ArrayList values,
            int score,
            int tons,
            int hits,
            int attempts,
            int checkouts
    ) {
        // Weighted by legs, so 4 legs at 60 and 2 legs at 45 give (240 + 90) / 6 = 55.
        if (legCount > 0) {
            // Averages are weighted by the number of legs on each side.
            int combinedLegs = legCount + legs;
            averageScore = ((legCount * averageScore) + (legs * average)) / ((float) combinedLegs);
            averageTurn = ((legCount * averageTurn) + (legs * turnAverage)) / ((float) combinedLegs);
            legCount = combinedLegs;
            if (visit > highestVisit) {
                highestVisit = visit;
            }
            if (checkout > highestCheckout) {
                highestCheckout = checkout;
            }
        } else {
            // With no legs so far, the batch replaces everything, highs included. A batch with 0
            // legs keeps legCount 0, so the next batch replaces again.
            legCount = legs;
            averageScore = average;
            averageTurn = turnAverage;
            highestVisit = visit;
            highestCheckout = checkout;
        }
        totalDarts += darts;
        totalScore += score;
        totalTons += tons;
        totalHits += hits;
        checkoutAttempts += attempts;
        checkoutsHit += checkouts;
        // Starts at 0, so only a positive average is ever kept.
        if (average > bestAverage) {
            bestAverage = average;
        }
        // Every element counts toward valueCount. Only Long elements add to the total, narrowed to
        // int, and others are skipped.
        valueCount += values.size();
        for (int index = 0; index < values.size(); index++) {
            try {
                totalValues += (int) ((long) ((Long) values.get(index)));
            } catch (Exception unused) {
            }
        }
    }

    public float getBestAverage() {
        return bestAverage;
    }

    public float getCheckoutPercent() {
        // 0 unless both counts are positive. Otherwise 3 hits in 12 attempts gives 25.0.
        return (checkoutsHit <= 0 || checkoutAttempts <= 0) ? 0 : ((((float) checkoutsHit) * 100.0f) / ((float) checkoutAttempts));
    }

    public int getHighestCheckout() {
        return highestCheckout;
    }

    public int getHighestVisit() {
        return highestVisit;
    }

    public int getAverageValue() {
        // Rounded mean, so a total of 10 over 4 values gives 2.5, which rounds to 3.
        if (valueCount <= 0 || totalValues <= 0) {
            return 0;
        }
        return Math.round(((float) totalValues) / ((float) valueCount));
    }

    public float getAverageScore() {
        return averageScore;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public int getTotalTons() {
        return totalTons;
    }

    public int getTotalHits() {
        return totalHits;
    }

    public float getAverageTurn() {
        return averageTurn;
    }

    public int getTotalDarts() {
        return totalDarts;
    }
}
