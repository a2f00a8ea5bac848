/*
 * Finds checkouts by trying fewer darts first. route tries a lone double, then a single or treble
 * or bull ahead of a double, then a treble ahead of a two-dart route. The same search sets the
 * automatic count of double attempts from the score left before a visit.
 */
package app.scoreboard;

/**
 * Double-out checkout routes: the fewest darts that finish a remaining score, the last one a
 * double, e.g. "D20" for 40, "T20 D20" for 100, "T20 T20 BULL" for 170, and "" where three darts
 * cannot finish (above 170, 169, 1...).
 */
public class CheckoutHints {
    // Doubles aimed at after a single, in the order of preference.
    private static final int[] DOUBLES = {40, 32, 36, 24, 20, 16, 8, 38, 34, 30, 28, 26, 22, 18, 14, 12, 10, 6, 4, 2};

    public String hintFor(int remaining) {
        String route = route(remaining, 3);
        return route == null ? "" : route;
    }

    /**
     * Double attempts of a visit: the count entered (0 to 3), or for -1 ("auto") one for each dart
     * thrown while a finish was on: 3 from a one-dart finish, 2 from a two-dart finish, 1 from a
     * three-dart finish, otherwise 1 if the visit finished and 0 if not.
     */
    public static int doubleAttempts(int doubles, int remainingBefore, int points) {
        if (doubles >= 0) return doubles;
        for (int darts = 1; darts <= 3; darts++) {
            // For example, with 100 left, one dart fails and two darts find T20 D20, so the count
            // is 2.
            if (route(remainingBefore, darts) != null) return 4 - darts;
        }
        // When nothing can be finished within three darts, a visit scoring exactly what was left
        // counts as one attempt.
        return remainingBefore == points ? 1 : 0;
    }

    /** The route of at most the given number of darts, the fewest first; null if there is none. */
    private static String route(int remaining, int darts) {
        if (isDouble(remaining)) return doubleName(remaining);
        if (darts == 1) return null;
        for (int d : DOUBLES) {
            int single = remaining - d;
            // Singles cover 1 to 20 and the 25 outer bull. For example, 60 gives "20 D20", since
            // 60 minus 40 is 20.
            if ((single >= 1 && single <= 20) || single == 25) return single + " " + doubleName(d);
        }
        for (int t = 60; t >= 3; t -= 3) {
            if (isDouble(remaining - t)) return "T" + t / 3 + " " + doubleName(remaining - t);
        }
        if (isDouble(remaining - 50)) return "BULL " + doubleName(remaining - 50);
        if (darts == 2) return null;
        for (int t = 60; t >= 3; t -= 3) {
            // For example, 170 has no two-dart route, so T20 leaves 110, which finishes as T20
            // BULL.
            String rest = route(remaining - t, 2);
            if (rest != null) return "T" + t / 3 + " " + rest;
        }
        return null;
    }

    private static boolean isDouble(int score) {
        return score == 50 || (score >= 2 && score <= 40 && score % 2 == 0);
    }

    private static String doubleName(int score) {
        return score == 50 ? "BULL" : "D" + score / 2;
    }
}
