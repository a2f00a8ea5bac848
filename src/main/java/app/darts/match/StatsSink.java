/*
 * Callback contract for recording visits and legs, bust state and double attempts.
 */
package app.darts.match;

public interface StatsSink {
    void recordVisit(int dartsUsed, int remaining);

    boolean isBust();

    void recordLeg(boolean hideBust, int remaining);

    int getDartsUsed();

    int getDoubleAttempts();

    void setDoubleAttempts(int attempts);

    boolean clearsSingleDigit();
}
