/*
 * Keeps one darts player's scores and statistics for a match and mirrors them into a set of
 * Android views, most of which are skipped when null. Each visit from addVisit is stored in
 * several lists with different lifetimes: the current leg, the session, the whole match, the
 * visits made while more than 179 remained, and the first three visits of each leg. After every
 * change, updateRemaining, updateCheckoutHint, recalculate and updateViews run in that order, and
 * each one reads what the previous one set. recordCheckout and completeLeg read the current leg's
 * visits, so they must run before endLeg folds the leg average into best, worst and last and then
 * clears the leg. Saved statistics can be loaded through restoreState and written to a Firebase
 * Realtime Database as a flat map. A botId other than -1 adds a ReelGenerator, which answers
 * findCheckout.
 */
package match;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.dorravia.dartsscoreboard.R;

import app.darts.match.DartThrow;
import app.darts.match.MatchUnit;
import app.reel.ReelGenerator;
import app.scoreboard.CheckoutHints;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Player {
    private final Context context;
    /**
     * When this is MatchUnit.SETS, setVisibility also shows the sets count and session average
     * views; buildStatsMap saves it as "matchtype".
     */
    private final MatchUnit gameType;
    private String playerName;
    private final String playerKey;
    /**
     * Not decremented per visit: updateRemaining recomputes it as startScore minus the sum of the
     * current leg's visit scores.
     */
    private int remaining;
    /**
     * Rebuilt by recalculate from the current leg only, one line per visit, and shown as is by
     * updateViews.
     */
    private String visitHistory;
    /**
     * Visits of the current leg only, cleared by endLeg. They drive remaining, the leg average,
     * dartsThrown and the visit history, and recordCheckout and completeLeg count their darts.
     */
    private final ArrayList visits;
    /**
     * Cleared only by resetSession, not at a leg's end; it feeds sessionAvg.
     */
    private final ArrayList sessionVisits;
    /**
     * Never cleared in this class, so it spans the whole match; it feeds the match average,
     * highest score, total throws, both score bucket sets and doubleAttempts.
     */
    private final ArrayList allVisits;
    /**
     * Visits made while more than 179 remained before them. The list is kept across legs, so
     * scoringAvg covers the scoring phase of every leg.
     */
    private final ArrayList scoringVisits;
    /**
     * The first three visits of each leg. The list is not cleared by endLeg, so first9Avg averages
     * the openings of all legs played.
     */
    private final ArrayList first3Visits;
    private int sets;
    private int legs;
    /**
     * The averages use -1 for "no value yet"; the views show that as "-", but buildStatsMap saves
     * it as "-1.0".
     */
    private float bestLegAvg;
    private float worstLegAvg;
    private float lastLegAvg;
    private float legAvg;
    private float sessionAvg;
    private float matchAvg;
    private float scoringAvg;
    /**
     * Starts at 0, but the constructor's endLeg call runs recalculate, which sets it to -1 while
     * first3Visits is empty.
     */
    private float first9Avg;
    /**
     * A value of 171 makes updateViews show the 51/71/91/131/171 buckets in the five score views;
     * any other value shows the 60/80/100/140/180 buckets.
     */
    private int statHighScore;
    /**
     * Fewest darts in any won leg; 0 means no leg won yet and is shown as "-".
     */
    private int bestLegDarts;
    private int legsWon;
    /**
     * Darts thrown in the current leg, shown next to the name; recalculate resets it to 0 whenever
     * the leg total is 0.
     */
    private int dartsThrown;
    /**
     * Already includes the handicap, so every remaining and undo calculation starts from the
     * raised value.
     */
    private final int startScore;
    private int highestScore;
    private int highestCheckout;
    /**
     * Rounded mean of checkoutScores, set by recordCheckout; 0 is shown as "-".
     */
    private int averageCheckout;
    private int outs50;
    private int outs100;
    private int breaks;
    /**
     * Sum of per-visit double attempts over allVisits, recomputed by recalculate; it is the
     * divisor of the checkout percentage.
     */
    private int doubleAttempts;

    /**
     * Filled by recalculate from allVisits: 60-79, 80-99, 100-139, 140-179 and exactly 180; scores
     * under 60 fall in none of them.
     */
    private int count60To79;
    private int count80To99;
    private int count100To139;
    private int count140To179;
    private int count180;
    /**
     * Number of visits in allVisits, not darts.
     */
    private int totalThrows;
    private String checkoutHint;
    /**
     * Created only for bots; while it is null, findCheckout returns its fixed fallback throw.
     */
    ReelGenerator dartBot;
    public final boolean isBot;
    /**
     * Controls whether buildStatsMap includes the double attempts and checkout percentage.
     */
    private final boolean showCheckoutStats;

    /**
     * When non-null, resetDisplay and setInactiveColors recolour remainingView and checkoutView.
     */
    public final LinearLayout root;
    private final TextView nameView;
    private final TextView statusView;
    private final TextView handicapView;
    private final TextView setsView;
    private final TextView legsView;
    private final TextView inputView;
    private final TextView lastScoreView;
    private final ImageView indicatorView;
    private final TextView titleView;
    private final TextView setsCountView;
    private final TextView legsCountView;
    private final TextView statSummaryView;
    private final TextView remainingView;
    private final TextView checkoutView;
    private final TextView visitsView;
    private final TextView bestLegAvgView;
    private final TextView worstLegAvgView;
    private final TextView lastLegAvgView;
    private final TextView legAvgView;
    private final TextView sessionAvgView;
    private final TextView matchAvgView;
    private final TextView scoringAvgView;
    private final TextView first9AvgView;
    private final TextView highestScoreView;
    private final TextView highestCheckoutView;
    private final TextView averageCheckoutView;
    private final TextView totalThrowsView;
    private final TextView count60View;
    private final TextView count80View;
    private final TextView count100View;
    private final TextView count140View;
    private final TextView count180View;
    private final TextView bestLegView;
    private final TextView dartsToWinView;
    private final TextView checkoutPercentView;
    private final TextView checkoutsView;
    private final TextView legsWonView;
    private final TextView outs50View;
    private final TextView outs100View;
    private final TextView breaksView;
    private final TextView under10View;
    private final TextView score10To12View;
    private final TextView score13To15View;
    private final TextView score16To18View;
    private final TextView score19To21View;
    private final TextView score22To24View;
    private final TextView score25To27View;
    private final TextView score28To30View;
    private final TextView score31PlusView;

    private int handicap;
    /**
     * When true, updateViews puts the "(darts)" count before the name instead of after it.
     */
    private final boolean countBeforeName;
    /**
     * When true, resetDisplay and setInactiveColors leave the visibility of the input, last score
     * and indicator views unchanged.
     */
    private final boolean compact;
    /**
     * Second bucket set over allVisits: 51-70, 71-90, 91-130, 131-170 and 171 up; scores of 50 or
     * less fall in none of them.
     */
    private int count51To70;
    private int count71To90;
    private int count91To130;
    private int count131To170;
    private int count171Plus;
    /**
     * Darts-per-won-leg buckets, rebuilt from dartsToWin by countCheckoutRanges rather than
     * updated incrementally.
     */
    private int countUnder10;
    private int count10To12;
    private int count13To15;
    private int count16To18;
    private int count19To21;
    private int count22To24;
    private int count25To27;
    private int count28To30;
    private int count31Plus;
    /**
     * Codes 0 to 5 select the statistic in buildStatsSummary. An unknown code gives match average
     * in the first slot and leg average in the second.
     */
    private final int firstStatKind;
    private final int secondStatKind;
    /**
     * Rounded mean of dartsToWin, set by recordCheckout or restoreState; 0 is shown as "-".
     */
    private int dartsToWinAvg;
    /**
     * Darts needed for each won leg. Not final because restoreState swaps in the caller's list.
     */
    private ArrayList dartsToWin;
    /**
     * Every recorded checkout score, in order, saved as the "checkouts" list.
     */
    private final ArrayList checkoutScores;
    private final CheckoutHints hints;
    /**
     * Cached after the first push, so saveMatchInfo and savePlayerStats reuse the same database
     * child instead of creating a new one each time.
     */
    private DatabaseReference matchRef;
    private DatabaseReference playerRef;

    public Player(Context context, MatchUnit gameType, String playerName, String playerKey, int startScore,
                  boolean compact, long botId, int handicap, int statHighScore,
                  LinearLayout root, TextView nameView, TextView statusView, TextView handicapView,
                  TextView setsTextView, TextView legsTextView, TextView inputTextView, TextView lastScoreView,
                  ImageView lastScoreIndicator, TextView titleView, TextView setsCountView,
                  TextView legsCountView, TextView statSummaryView, TextView remainingView,
                  TextView hintView, TextView visitView, TextView bestLegAvgView, TextView worstLegAvgView,
                  TextView lastLegAvgView, TextView legAvgView, TextView sessionAvgView,
                  TextView matchAvgView, TextView scoringAvgView, TextView first9AvgView,
                  TextView highestScoreView, TextView highestCheckoutView, TextView averageCheckoutView,
                  TextView totalThrowsView,
                  TextView score60View, TextView score80View,
                  TextView score100View, TextView score140View, TextView score180View,
                  TextView bestLegView, TextView dartsToWinView,
                  TextView checkoutPercentView, TextView checkoutRatioView, TextView legsWonView,
                  TextView outs50View, TextView outs100View, TextView breaksView, TextView under10View,
                  TextView score10To12View, TextView score13To15View, TextView score16To18View,
                  TextView score19To21View, TextView score22To24View, TextView score25To27View,
                  TextView score28To30View, TextView score31PlusView, boolean countBeforeName,
                  int firstStatKind, int secondStatKind, boolean showCheckoutStats)
    {
        this.context = context;
        this.gameType = gameType;
        this.playerName = playerName;
        this.playerKey = playerKey;
        // The handicap is added once here, e.g. a start of 501 with a handicap of 20 gives 521,
        // and remaining starts from that.
        this.startScore = startScore + handicap;
        this.compact = compact;
        this.countBeforeName = countBeforeName;
        this.handicap = handicap;
        this.statHighScore = statHighScore;
        // A botId of -1 means no dart bot; any other value creates the ReelGenerator and
        // changes the input hint.
        this.isBot = botId != -1;
        visits = new ArrayList();
        sessionVisits = new ArrayList();
        allVisits = new ArrayList();
        scoringVisits = new ArrayList();
        first3Visits = new ArrayList();
        checkoutScores = new ArrayList();
        dartsToWin = new ArrayList();
        sets = 0;
        legs = 0;
        bestLegAvg = -1;
        worstLegAvg = -1;
        lastLegAvg = -1;
        legAvg = -1;
        sessionAvg = -1;
        matchAvg = -1;
        scoringAvg = -1;
        first9Avg = 0;
        bestLegDarts = 0;
        legsWon = 0;
        highestScore = 0;
        highestCheckout = 0;
        averageCheckout = 0;
        dartsThrown = 0;
        outs50 = 0;
        outs100 = 0;
        breaks = 0;
        doubleAttempts = 0;
        this.showCheckoutStats = showCheckoutStats;
        this.root = root;
        this.nameView = nameView;
        this.statusView = statusView;
        this.handicapView = handicapView;
        this.setsView = setsTextView;
        this.legsView = legsTextView;
        this.inputView = inputTextView;
        this.indicatorView = lastScoreIndicator;
        this.lastScoreView = lastScoreView;
        this.titleView = titleView;
        this.setsCountView = setsCountView;
        this.legsCountView = legsCountView;
        this.statSummaryView = statSummaryView;
        this.remainingView = remainingView;
        this.checkoutView = hintView;
        this.visitsView = visitView;
        this.bestLegAvgView = bestLegAvgView;
        this.worstLegAvgView = worstLegAvgView;
        this.lastLegAvgView = lastLegAvgView;
        this.legAvgView = legAvgView;
        this.sessionAvgView = sessionAvgView;
        this.matchAvgView = matchAvgView;
        this.scoringAvgView = scoringAvgView;
        this.first9AvgView = first9AvgView;
        this.highestScoreView = highestScoreView;
        this.highestCheckoutView = highestCheckoutView;
        this.averageCheckoutView = averageCheckoutView;
        this.totalThrowsView = totalThrowsView;
        this.count60View = score60View;
        this.count80View = score80View;
        this.count100View = score100View;
        this.count140View = score140View;
        this.count180View = score180View;
        this.bestLegView = bestLegView;
        this.dartsToWinView = dartsToWinView;
        this.checkoutPercentView = checkoutPercentView;
        this.checkoutsView = checkoutRatioView;
        this.legsWonView = legsWonView;
        this.outs50View = outs50View;
        this.outs100View = outs100View;
        this.breaksView = breaksView;
        this.under10View = under10View;
        this.score10To12View = score10To12View;
        this.score13To15View = score13To15View;
        this.score16To18View = score16To18View;
        this.score19To21View = score19To21View;
        this.score22To24View = score22To24View;
        this.score25To27View = score25To27View;
        this.score28To30View = score28To30View;
        this.score31PlusView = score31PlusView;
        this.firstStatKind = firstStatKind;
        this.secondStatKind = secondStatKind;
        this.hints = new CheckoutHints();

        if (isBot)
        {
            dartBot = new ReelGenerator(botId);
            if (inputTextView!=null) inputTextView.setHint(R.string.ok_to_continue);

        }
        if (nameView!=null) nameView.setText(this.playerName);
        if (titleView != null) titleView.setText(this.playerName);

        // endLeg runs with legAvg still -1, so best, worst and last stay at -1. It clears the
        // empty leg, sets remaining to startScore and recalculates, which also turns first9Avg
        // from 0 into -1 before the first views are drawn.
        this.endLeg();
        updateRemaining();
        updateViews();
    }

    private void setFormattedAverage(TextView view,
                                     float average, DecimalFormat decimalFormat) {
        // -1 is the shared "no value" marker for averages, so it prints "-" instead of "-1.00".
        if (view != null) {
            view.setText(average == -1 ? "-" : decimalFormat.format(average));
        }
    }

    /**
     * Sorts the darts-per-won-leg totals in dartsToWin into the display buckets, e.g. a leg won in
     * 15 darts counts in count13To15. Rebuilt from scratch on each call, so it never double
     * counts.
     */
    private void countCheckoutRanges() {
        count31Plus = count28To30 = count25To27 = count22To24 = count19To21 = count16To18 = count13To15 = count10To12 = countUnder10 = 0;
        // Boundaries are inclusive, e.g. 9 darts counts under 10, 12 counts in 10-12 and 31 counts
        // in 31 up.
        for (int finishScore : (ArrayList<Integer>) dartsToWin) {
            if (finishScore < 10) {
                countUnder10++;
            } else if (finishScore >= 10 && finishScore <= 12) {
                count10To12++;
            } else if (finishScore >= 13 && finishScore <= 15) {
                count13To15++;
            } else if (finishScore >= 16 && finishScore <= 18) {
                count16To18++;
            } else if (finishScore >= 19 && finishScore <= 21) {
                count19To21++;
            } else if (finishScore >= 22 && finishScore <= 24) {
                count22To24++;
            } else if (finishScore >= 25 && finishScore <= 27) {
                count25To27++;
            } else if (finishScore >= 28 && finishScore <= 30) {
                count28To30++;
            } else if (finishScore >= 31) {
                count31Plus++;
            }
        }
    }

    public DartThrow findCheckout(int score, int darts)
    {
        // Bots get their throw from the ReelGenerator for the given score and dart count.
        if (dartBot!=null)
        {
            return dartBot.lookup(score, darts);
        }
        // Without a bot, the result is always a DartThrow built from (1, 1, false), whatever the
        // score.
        return new DartThrow(1, 1, false);
    }

    public int getCount180() {
        return count180;
    }

    public int getSets() {
        return sets;
    }

    public int getStartScore() {
        return startScore;
    }

    public void endLeg() {
        //
        // HANDLE THE BEST / WORST LEG LOGIC
        //
        // check for new best or worst
        lastLegAvg = legAvg;
        // check for best
        if (legAvg > bestLegAvg) {
            bestLegAvg = legAvg;
        }
        // check for worst
        if (legAvg != -1 && ((worstLegAvg == -1) || (legAvg < worstLegAvg)))
        {
            worstLegAvg = legAvg;
        }

        // clear everything for new leg
        visits.clear();
        // After the clear, remaining goes back to startScore, the hint follows it, and recalculate
        // sets legAvg to -1 and dartsThrown to 0. countCheckoutRanges picks up any leg added to
        // dartsToWin by recordCheckout.
        updateRemaining();
        updateCheckoutHint();
        recalculate();
        countCheckoutRanges();
        updateViews();

    }

    public void undoLastVisit()
    {
        // can only undo if there's a score
        if (visits.size() > 0)
        {
            // the visit was one of the first three of the leg
            if (visits.size()<4) first3Visits.remove(first3Visits.size()-1);
            // remove last visit
            visits.remove(visits.size()-1);
            // addVisit appends the same visit to every list, so the last entry of each list is the
            // visit being undone.
            sessionVisits.remove(sessionVisits.size()-1);
            allVisits.remove(allVisits.size()-1);
            // the visit was a scoring visit if more than 179 was left before it
            boolean over = false;
            if (visits.size() > 0)
            {
                int total = 0;
                for (Visit v : (ArrayList<Visit>) visits)
                {
                    total+=v.getScore();
                }
                // The visits left are those before the undone one, so this is what remained before
                // it, e.g. 501 minus earlier visits of 100 and 100 gives 301, which is over 179.
                int scored = startScore - total;
                over = scored > 179;
            }
            if (scoringVisits.size() > 0)
            {
                // With no earlier visits in the leg, the remaining before was startScore, so the
                // last scoring visit is removed whenever there is one.
                if (over || visits.size()==0) scoringVisits.remove(scoringVisits.size()-1);
            }
            // Same refresh order as addVisit, so remaining, hint, statistics and views all reflect
            // the shortened leg.
            updateRemaining();
            updateCheckoutHint();
            recalculate();
            updateViews();
        }
    }
    public void setStatusHighlighted(boolean isCurrent)
    {
        // The current player's status text is red; others get the transparent colour, which hides
        // the text.
        if (statusView!= null) statusView.setTextColor(isCurrent ? Color.parseColor("#ff0000") : context.getResources().getColor(android.R.color.transparent));
    }
    /**
     * Restores the saved statistics of this player.
     */
    public void restoreState(
        int statHighScore,           int handicap,
        int sets,                    int legs,
        float bestLegAverage,        float worstLegAverage,
        float matchAverage,          float scoringAverage,    float first9Average,
        int doubleAttempts,          int legsWon,
        int bestLegDarts,            int dartsToWinAvg,
        int highestScore,            int highestCheckout,     int averageCheckout,
        int outs50,                  int outs100,             int breaks,
        int totalThrows,
        int count51To70,             int count60To79,         int count71To90,         int count80To99,
        int count91To130,            int count100To139,       int count131To170,       int count140To179,
        int count171Plus,            int count180,
        ArrayList dartsToWin,        ArrayList checkoutScores)
    {
        // recalculate later rebuilds doubleAttempts, highestScore, totalThrows, both bucket sets
        // and the match, scoring and first-nine averages from the visit lists. The restored values
        // of those last only until the next addVisit, undoLastVisit or endLeg; sets, legs, legsWon
        // and the leg-average records keep their restored values.
        this.statHighScore  = statHighScore;
        this.handicap       = handicap;
        this.sets           = sets;
        this.legs           = legs;
        this.bestLegAvg     = bestLegAverage;
        this.worstLegAvg    = worstLegAverage;
        this.matchAvg       = matchAverage;
        this.scoringAvg     = scoringAverage;
        this.first9Avg      = first9Average;
        this.doubleAttempts = doubleAttempts;
        this.legsWon        = legsWon;
        this.bestLegDarts   = bestLegDarts;
        this.dartsToWinAvg  = dartsToWinAvg;
        this.highestScore   = highestScore;
        this.highestCheckout = highestCheckout;
        this.averageCheckout = averageCheckout;
        this.outs50         = outs50;
        this.outs100        = outs100;
        this.breaks         = breaks;
        this.totalThrows    = totalThrows;
        this.count51To70    = count51To70;
        this.count60To79    = count60To79;
        this.count71To90    = count71To90;
        this.count80To99    = count80To99;
        this.count91To130   = count91To130;
        this.count100To139  = count100To139;
        this.count131To170  = count131To170;
        this.count140To179  = count140To179;
        this.count171Plus   = count171Plus;
        this.count180       = count180;
        // The list is kept by reference, so later recordCheckout calls add to the caller's list.
        this.dartsToWin     = dartsToWin;
        // The saved checkouts come first, so later checkouts average and save with them.
        this.checkoutScores.clear();
        this.checkoutScores.addAll(checkoutScores);
        // The darts-per-leg buckets are not passed in; they are derived from dartsToWin. Views are
        // not refreshed here.
        countCheckoutRanges();
    }

    public void resetDisplay()
    {
        // Active-player layout: the input shows and the last score and indicator hide.
        // setInactiveColors does the reverse.
        if (inputView != null) inputView.setText("");
        if (!compact)
        {
            if (inputView != null) inputView.setVisibility(LinearLayout.VISIBLE);
            if (lastScoreView != null) lastScoreView.setVisibility(View.GONE);
            if (indicatorView != null) indicatorView.setVisibility(View.GONE);
        }
        if (root != null)
        {
            // remainingView is recoloured only when root is set.
            remainingView.setTextColor(Color.parseColor("#ffffff"));
            if (checkoutView!= null) checkoutView.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Set visibility of everything except name, remaining, input
     */
    public void setVisibility(int mode, boolean showHandicaps)
    {
        // Name, remaining and input views are never touched here, so they stay visible whatever
        // mode is passed.
        if (titleView!=null) titleView.setVisibility(mode);
        if (handicapView!=null) {
            // When handicaps are hidden, the view is forced to GONE whatever mode asks for.
            if (showHandicaps)
            {
                handicapView.setVisibility(mode);
            }
            else
            {
                handicapView.setVisibility(View.GONE);
            }
        }
        //
        // STATUS (SETS / LEGS)
        //
        if (gameType == MatchUnit.SETS && setsCountView!=null) setsCountView.setVisibility(mode);
        // The legs count follows mode in every match type. The sets count and session average
        // follow it only for SETS matches and otherwise keep their current visibility.
        if (legsCountView!=null) legsCountView.setVisibility(mode);
        //
        // AVERAGES
        //
        if (bestLegAvgView!=null) bestLegAvgView.setVisibility(mode);
        if (worstLegAvgView!=null) worstLegAvgView.setVisibility(mode);
        if (lastLegAvgView!=null) lastLegAvgView.setVisibility(mode);
        if (legAvgView!=null) legAvgView.setVisibility(mode);
        if (gameType == MatchUnit.SETS && sessionAvgView!=null) sessionAvgView.setVisibility(mode);
        if (matchAvgView!=null) matchAvgView.setVisibility(mode);
        if (scoringAvgView!=null) scoringAvgView.setVisibility(mode);
        if (first9AvgView!=null) first9AvgView.setVisibility(mode);

        if (checkoutPercentView!=null) checkoutPercentView.setVisibility(mode);
        if (checkoutsView!=null) checkoutsView.setVisibility(mode);
        if (legsWonView!=null) legsWonView.setVisibility(mode);
        if (bestLegView!=null) bestLegView.setVisibility(mode);
        if (dartsToWinView!=null) dartsToWinView.setVisibility(mode);
        if (highestScoreView!=null) highestScoreView.setVisibility(mode);
        if (highestCheckoutView!=null) highestCheckoutView.setVisibility(mode);
        if (averageCheckoutView!=null) averageCheckoutView.setVisibility(mode);
        if (outs50View!=null) outs50View.setVisibility(mode);
        if (outs100View!=null) outs100View.setVisibility(mode);
        if (breaksView!=null) breaksView.setVisibility(mode);
        if (totalThrowsView!=null) totalThrowsView.setVisibility(mode);
        //
        // SCORES LANDED
        //
        if (count60View !=null) count60View.setVisibility(mode);
        if (count80View !=null) count80View.setVisibility(mode);
        if (count100View !=null) count100View.setVisibility(mode);
        if (count140View !=null) count140View.setVisibility(mode);
        if (count180View !=null) count180View.setVisibility(mode);
        //
        // DARTS PER WON LEG
        //
        if (under10View!=null) under10View.setVisibility(mode);
        if (score10To12View!=null) score10To12View.setVisibility(mode);
        if (score13To15View!=null) score13To15View.setVisibility(mode);
        if (score16To18View!=null) score16To18View.setVisibility(mode);
        if (score19To21View!=null) score19To21View.setVisibility(mode);
        if (score22To24View!=null) score22To24View.setVisibility(mode);
        if (score25To27View!=null) score25To27View.setVisibility(mode);
        if (score28To30View!=null) score28To30View.setVisibility(mode);
        if (score31PlusView!=null) score31PlusView.setVisibility(mode);
    }

    public void setInactiveColors()
    {
        // Inactive-player layout: the input is cleared and hidden, and the last score and
        // indicator show in its place.
        if (inputView != null) inputView.setText("");
        if (!compact)
        {
            if (inputView != null) inputView.setVisibility(LinearLayout.GONE);
            if (lastScoreView != null) lastScoreView.setVisibility(View.VISIBLE);
            if (indicatorView != null) indicatorView.setVisibility(View.VISIBLE);
        }
        if (root != null)
        {
            remainingView.setTextColor(Color.parseColor("#c0c6c9"));
            if (checkoutView!= null) checkoutView.setTextColor(Color.parseColor("#c0c6c9"));
        }
    }

    public void updateCheckoutHint() {
        // Reads remaining, so it must run after updateRemaining.
        checkoutHint = hints.hintFor(remaining);
        if (checkoutHint == null || checkoutHint.length() == 0) {
            // A null or empty hint becomes "" so updateViews can set it directly.
            checkoutHint = "";
        }
    }

    public void updateRemaining()
    {
        // show remaining
        int remain = startScore;
        // Recomputed from scratch so that undo needs no separate arithmetic, e.g. 501 with visits
        // of 60 and 100 leaves 341.
        for (Visit v : (ArrayList<Visit>) visits) {
            remain -= v.getScore();
        }
        remaining = remain;
    }

    public void saveMatchInfo(DatabaseReference db, String matchId, String matchName, long starttime)
    {
        // Written once per Player; later calls do nothing because matchRef is kept.
        if (matchRef == null)
        {
            Map matchInfo = new HashMap();
            matchInfo.put("matchkey", matchId);
            matchInfo.put("matchname", matchName);
            // Stores the name in lower case under "search".
            matchInfo.put("search", playerName.toLowerCase());
            matchInfo.put("starttime", starttime);
            matchInfo.put("source", "Android");
            // push creates a new child with a generated key under db, and the match info is
            // written there.
            matchRef = db.push();
            matchRef.setValue(matchInfo);
        }
    }

    public void savePlayerStats(DatabaseReference db, int totalLegs, String savedBy)
    {
        // An empty playerKey means the player has no saved profile, so nothing is written.
        if (!playerKey.equals(""))
        {
            // The first call pushes a new child under the player's key; later calls overwrite that
            // same child with the latest full statistics map.
            if (playerRef == null) playerRef = db.child(playerKey).push();
            playerRef.setValue(buildStatsMap(totalLegs, savedBy));
        }
    }

    public void saveLastMatchStats(DatabaseReference db, long starttime, boolean updateBadges)
    {
        if (!playerKey.equals(""))
        {
            // Writes straight under the player's own node instead of pushing a new child, so each
            // call replaces the previous values.
            DatabaseReference playerUserRef = db.child(playerKey);
            if (updateBadges)
            {
                // The badge flags and match date are written only when updateBadges is set; the
                // match average is written on every call.
                playerUserRef.child("badgesavedgame").setValue(1);
                playerUserRef.child("badgeuserstat").setValue(1);
                playerUserRef.child("lastmatchdate").setValue(starttime);
            }
            // A match without scoring writes -1 here.
            playerUserRef.child("lastmatchaverage").setValue(matchAvg);
        }
    }

    public void recordCheckout(int score)
    {
        // Called once per won leg with the finishing score.
        if (score > highestCheckout) highestCheckout = score;
        // 100 and above counts as a 100+ out, 50 to 99 as a 50+ out, e.g. 99 gives outs50 and 49
        // counts in neither.
        if (score > 99) outs100++;
        else if (score > 49) outs50++;
        checkoutScores.add(score);

        // Counts the darts of the current leg's visits, so this must run before endLeg clears
        // them.
        int total = 0;
        for (Visit c : (ArrayList<Visit>) visits) {
            total += c.getDarts();
        }
        dartsToWin.add(total);
        if (!dartsToWin.isEmpty()) {
            total = 0;
            for (int darts : (ArrayList<Integer>) dartsToWin) {
                total += darts;
            }
            // Rounded mean over all won legs, e.g. legs of 15 and 18 darts give 33 / 2 = 16.5,
            // which rounds to 17.
            dartsToWinAvg = Math.round(total / (float) dartsToWin.size());
        }

        if (!checkoutScores.isEmpty()) {
            total = 0;
            for (int checkout : (ArrayList<Integer>) checkoutScores) {
                total += checkout;
            }
            // e.g. checkouts of 40 and 101 give 141 / 2 = 70.5, which rounds to an average
            // checkout of 71.
            averageCheckout = Math.round(total / (float) checkoutScores.size());
        }
    }

    public void setStatHighScore(int score)
    {
        // Refreshes the views at once so the five score views switch bucket sets.
        statHighScore = score;
        updateViews();
    }

    public void recalculate() {
        // recalculate match statistics over all visits
        int highScore = 0;
        int count180 = 0;
        int count140to179 = 0;
        int count100to139 = 0;
        int count80to99 = 0;
        int count60to79 = 0;
        int total = 0;
        int count = 0;
        int darts = 0;
        int doubles = 0;
        for (Visit c : (ArrayList<Visit>) allVisits) {
            int score = c.getScore();
            if (score > highScore) highScore = score;
            // Exactly 180 has its own bucket and the others are ranges, e.g. 140 counts in
            // 140-179, 99 in 80-99 and 59 in none.
            if (score == 180) {
                count180++;
            } else if (score > 139) {
                count140to179++;
            } else if (score > 99) {
                count100to139++;
            } else if (score > 79) {
                count80to99++;
            } else if (score > 59) {
                count60to79++;
            }
            total += score;
            count++;
            darts += c.getDarts();
            doubles += c.getDoubleAttempts();
        }
        int count171Plus = 0;
        int count131To170 = 0;
        int count91To130 = 0;
        int count71To90 = 0;
        int count51To70 = 0;
        // Second bucket scheme over the same visits, shown instead of the first when statHighScore
        // is 171; scores of 50 or less are not counted.
        for (Visit c : (ArrayList<Visit>) allVisits) {
            int score = c.getScore();
            // e.g. 171 counts in 171 up, 170 in 131-170, 90 in 71-90 and 50 in none.
            if (score > 170) {
                count171Plus++;
            } else if (score > 130) {
                count131To170++;
            } else if (score > 90) {
                count91To130++;
            } else if (score > 70) {
                count71To90++;
            } else if (score > 50) {
                count51To70++;
            }
        }
        doubleAttempts = doubles;

        highestScore = highScore;
        totalThrows = count;
        this.count51To70 = count51To70;
        this.count71To90 = count71To90;
        this.count91To130 = count91To130;
        this.count131To170 = count131To170;
        this.count171Plus = count171Plus;
        count60To79 = count60to79;
        count80To99 = count80to99;
        count100To139 = count100to139;
        count140To179 = count140to179;
        this.count180 = count180;
        // Three-dart average = points / darts × 3, e.g. visits of 60, 45 and 100 with 3 darts each
        // give 205 / 9 × 3 ≈ 68.33. It is -1 while there are no points.
        matchAvg = (total > 0 && darts > 0) ? total / (float) darts * 3 : -1;

        // calculate session average
        total = 0;
        darts = 0;
        for (Visit c : (ArrayList<Visit>) sessionVisits) {
            total += c.getScore();
            darts += c.getDarts();
        }
        // Same formula over sessionVisits only, so it restarts after resetSession.
        sessionAvg = (total > 0 && darts > 0) ? total / (float) darts * 3 : -1;

        // recalculate current average
        total = 0;
        darts = 0;
        // update visits
        visitHistory = "";
        // darts is a running total, so each line shows the score and the darts used up to that
        // visit, e.g. 60 then 45 gives "60 (3)" and "45 (6)".
        for (Visit c : (ArrayList<Visit>) visits) {
            total += c.getScore();
            darts += c.getDarts();
            visitHistory += c.getScore() + " (" + darts + ")\n";
        }

        // A leg of only zero-score visits also gives -1 and a dartsThrown of 0, even though darts
        // were thrown.
        if (total > 0 && darts > 0) {
            legAvg = total / (float) darts * 3;
            dartsThrown = darts;
        } else {
            legAvg = -1;
            dartsThrown = 0;
        }

        total = 0;
        darts = 0;
        // scoring average
        for (Visit c : (ArrayList<Visit>) scoringVisits) {
            total += c.getScore();
            darts += c.getDarts();
        }

        // Only visits made while more than 179 remained count here.
        if (total > 0 && darts > 0) {
            scoringAvg = total / (float) darts * 3;
        } else {
            scoringAvg = -1;
        }

        total = 0;
        darts = 0;
        for (Visit c : (ArrayList<Visit>) first3Visits) {
            total += c.getScore();
            darts += c.getDarts();
        }
        // Uses the first three visits of every leg so far, so it is a match-wide first-nine
        // average.
        if (total > 0 && darts > 0) {
            first9Avg = total / (float) darts * 3;
        } else {
            first9Avg = -1;
        }
    }

    public void updateViews()
    {
        // Averages show two decimals, e.g. 68.3333 as 68.33.
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);

        if (nameView != null) {
            // The count is darts thrown in the current leg, e.g. "(9) Name" or "Name (9)".
            if (countBeforeName) {
                nameView.setText("(" + dartsThrown + ") " + playerName);
            } else {
                nameView.setText(playerName + " (" + dartsThrown + ")");
            }
        }

        if (handicapView != null)
        {
            // Only a positive handicap is shown, as "+ 20"; zero or less shows "-".
            if (handicap > 0)
            {
                // set to the number of handicap points
                handicapView.setText("+ " + handicap);
            }
            else
            {
                handicapView.setText("-");
            }
        }

        // update the number of sets and legs
        if (setsCountView != null)
        {
            setsCountView.setText(String.format(Locale.getDefault(), "%d", sets));
        }
        if (legsCountView != null)
        {
            legsCountView.setText(String.format(Locale.getDefault(), "%d", legs));
        }

        if (setsView != null)
        {
            setsView.setText(String.format(Locale.getDefault(), "%d", sets));
        }
        if (legsView != null)
        {
            legsView.setText(String.format(Locale.getDefault(), "%d", legs));
        }

        // update the Stats Summary
        if (statSummaryView!=null)
        {
            // buildStatsSummary returns HTML, so it goes through Html.fromHtml.
            statSummaryView.setText(Html.fromHtml(buildStatsSummary()));
        }

        // update the remaining
        if (remainingView != null) remainingView.setText(Integer.toString(remaining));

        if (checkoutView != null)
        {
            // update the checkout hint
            if (remaining < 171) {
                // The hint is shown only below 171, e.g. it appears at 170 and is blank at 171.
                checkoutView.setMaxLines(1);
                checkoutView.setText(checkoutHint);
            } else {
                checkoutView.setText("");
            }
        }

        if (visitsView != null)
        {
            // update the visits history
            visitsView.setText(visitHistory);
        }

        setFormattedAverage(bestLegAvgView, bestLegAvg, decimalFormat);
        setFormattedAverage(worstLegAvgView, worstLegAvg, decimalFormat);

        if (lastLegAvgView != null)
        {
            if (lastLegAvg == -1)
            {
                lastLegAvgView.setText("-");
            }
            else
            {
                lastLegAvgView.setText(decimalFormat.format(lastLegAvg));
            }
        }

        if (legAvgView != null)
        {
            if (legAvg == -1)
            {
                legAvgView.setText("-");
            }
            else
            {
                legAvgView.setText(decimalFormat.format(legAvg));
            }
        }

        if (sessionAvgView != null)
        {
            if (sessionAvg == -1)
            {
                sessionAvgView.setText("-");
            }
            else
            {
                sessionAvgView.setText(decimalFormat.format(sessionAvg));
            }
        }

        if (matchAvgView != null)
        {
            if (matchAvg == -1)
            {
                matchAvgView.setText("-");
            }
            else
            {
                matchAvgView.setText(decimalFormat.format(matchAvg));
            }
        }

        if (scoringAvgView != null)
        {
            if (scoringAvg == -1)
            {
                scoringAvgView.setText("-");
            }
            else
            {
                scoringAvgView.setText(decimalFormat.format(scoringAvg));
            }
        }

        if (first9AvgView != null)
        {
            if (first9Avg == -1)
            {
                first9AvgView.setText("-");
            }
            else
            {
                first9AvgView.setText(decimalFormat.format(first9Avg));
            }
        }

        if (highestScoreView != null)
        {
            highestScoreView.setText(Integer.toString(highestScore));
        }

        if (highestCheckoutView != null)
        {
            if (highestCheckout == 0)
            {
                highestCheckoutView.setText("-");
            }
            else
            {
                highestCheckoutView.setText(Integer.toString(highestCheckout));
            }
        }

        if (averageCheckoutView != null)
        {
            if (averageCheckout == 0)
            {
                averageCheckoutView.setText("-");
            }
            else
            {
                averageCheckoutView.setText(Integer.toString(averageCheckout));
            }
        }

        if (dartsToWinView != null)
        {
            if (dartsToWinAvg == 0)
            {
                dartsToWinView.setText("-");
            }
            else
            {
                dartsToWinView.setText(dartsToWinAvg + " " + context.getResources().getString(R.string.darts));
            }
        }

        if (totalThrowsView != null)
        {
            totalThrowsView.setText(Integer.toString(totalThrows));
        }

        // A statHighScore of 171 switches the five score views to the 51+/71+/91+/131+/171+ counts.
        if (this.statHighScore == 171)
        {
            // show the 51+/71+/91+/131+/171+ visit counts
            if (count60View != null)
            {
                // recalculate never produces -1 for these, so "-" appears only if restoreState
                // passed -1.
                if (count51To70 == -1)
                {
                    count60View.setText("-");
                }
                else
                {
                    count60View.setText(Integer.toString(this.count51To70));
                }
            }

            if (count80View != null)
            {
                if (count71To90 == -1)
                {
                    count80View.setText("-");
                }
                else
                {
                    count80View.setText(Integer.toString(this.count71To90));
                }
            }

            if (count100View != null)
            {
                if (count91To130 == -1)
                {
                    count100View.setText("-");
                }
                else
                {
                    count100View.setText(Integer.toString(this.count91To130));
                }
            }

            if (count140View != null)
            {
                if (count131To170 == -1)
                {
                    count140View.setText("-");
                }
                else
                {
                    count140View.setText(Integer.toString(this.count131To170));
                }
            }

            if (count180View != null)
            {
                if (count171Plus == -1)
                {
                    count180View.setText("-");
                }
                else
                {
                    count180View.setText(Integer.toString(this.count171Plus));
                }
            }
        }
        else
        {
            // show the 60+/80+/100+/140+/180 visit counts
            if (count60View != null)
            {
                count60View.setText(
                        String.format(Locale.getDefault(), "%d", count60To79));
            }
            if (count80View != null)
            {
                count80View.setText(
                        String.format(Locale.getDefault(), "%d", count80To99));
            }
            if (count100View != null)
            {
                count100View.setText(
                        String.format(Locale.getDefault(), "%d", count100To139));
            }
            if (count140View != null)
            {
                count140View.setText(
                        String.format(Locale.getDefault(), "%d", count140To179));
            }
            if (count180View != null)
            {
                count180View.setText(String.format(Locale.getDefault(), "%d", count180));
            }
        }

        if (bestLegView != null)
        {
            if (bestLegDarts == 0)
            {
                bestLegView.setText("-");
            }
            else
            {
                bestLegView.setText(bestLegDarts + " " + context.getResources().getString(R.string.darts));
            }
        }

        if (checkoutPercentView != null)
        {
            // -1 from getCheckoutPercentage means no legs won or no double attempts.
            float percent = getCheckoutPercentage();
            if (percent == -1)
            {
                checkoutPercentView.setText("-");
            }
            else
            {
                // Rounded to a whole percent, e.g. 33.33 shows as "33%".
                checkoutPercentView.setText(String.format("%.0f%%", percent));
            }
        }

        if (checkoutsView != null)
        {
            // Shown as won legs over double attempts, e.g. "3/12".
            checkoutsView.setText(getCheckoutRatio());
        }

        if (legsWonView != null)
        {
            legsWonView.setText(String.format(Locale.getDefault(), "%d", legsWon));
        }

        if (outs50View != null)
        {
            outs50View.setText(String.format(Locale.getDefault(), "%d", outs50));
        }

        if (outs100View != null)
        {
            outs100View.setText(String.format(Locale.getDefault(), "%d", outs100));
        }

        if (breaksView != null)
        {
            breaksView.setText(String.format(Locale.getDefault(), "%d", breaks));
        }

        if (lastScoreView != null)
        {
            // -1 means the current leg has no visits, so the label is blanked.
            int lastScore = getLastVisitScore();
            if (lastScore == -1)
            {
                lastScoreView.setText("");
            }
            else
            {
                // Only the label is bold; the score follows it.
                String text = "<b>" + context.getResources().getString(R.string.last_score) + ":</b> " + lastScore;
                lastScoreView.setText(Html.fromHtml(text));
            }
        }

        if (under10View!=null)
        {
            // These bucket counts come from countCheckoutRanges, which runs in endLeg and
            // restoreState, not after each visit.
            under10View.setText(Integer.toString(countUnder10));
        }

        if (score10To12View!=null)
        {
            score10To12View.setText(Integer.toString(count10To12));
        }

        if (score13To15View!=null)
        {
            score13To15View.setText(Integer.toString(count13To15));
        }

        if (score16To18View!=null)
        {
            score16To18View.setText(Integer.toString(count16To18));
        }

        if (score19To21View!=null)
        {
            score19To21View.setText(Integer.toString(count19To21));
        }

        if (score22To24View!=null)
        {
            score22To24View.setText(Integer.toString(count22To24));
        }

        if (score25To27View!=null)
        {
            score25To27View.setText(Integer.toString(count25To27));
        }

        if (score28To30View!=null)
        {
            score28To30View.setText(Integer.toString(count28To30));
        }

        if (score31PlusView!=null)
        {
            score31PlusView.setText(Integer.toString(count31Plus));
        }
    }

    public void addBreak()
    {
        // Only a counter: recalculate does not touch it, and it is saved as "breaks".
        breaks++;
    }

    public void showBust()
    {
        // removeLastDigit recognises this text and clears it whole instead of deleting one
        // character.
        if (inputView != null) inputView.setText(context.getString(R.string.bust));;
    }

    public void completeLeg()
    {
        // Reads the leg's visits, so it must run before endLeg clears them.
        int darts = 0;
        for (Visit a : (ArrayList<Visit>) visits) {
            darts += a.getDarts();
        }
        // 0 means no leg won yet, e.g. a best of 18 is replaced by a 15-dart leg but kept against
        // a 21-dart one.
        if (bestLegDarts == 0 || darts < bestLegDarts)
        {
            bestLegDarts = darts;
        }
        // Both counters go up, but resetLegs zeroes only legs, so legsWon keeps the total across
        // sets.
        legs++;
        legsWon++;
    }

    public void appendDigit(int number)
    {
        if (inputView != null) {
            // get the text from the input field
            String value = inputView.getText().toString();
            // check length
            if (value.length() < 3) {
                // Input is capped at three characters, e.g. "18" plus 0 gives "180" and a fourth
                // digit is ignored.
                value += Integer.toString(number);
                inputView.setText(value);
            }
        }
    }

    public void addVisit(int score, int darts, int doubleAttempts)
    {
        Visit v = new Visit(score, darts, doubleAttempts);
        // Checked before the visit is added, so the first, second and third visits of each leg go
        // into first3Visits.
        if (visits.size()<3) first3Visits.add(v);
        // remaining still holds the value from before this visit, because updateRemaining runs
        // below, e.g. 201 left makes it a scoring visit and 179 left does not.
        if (remaining > 179) scoringVisits.add(v);
        visits.add(v);
        sessionVisits.add(v);
        allVisits.add(v);

        // update remaining
        updateRemaining();
        // Order matters: the hint reads the new remaining, and updateViews reads what recalculate
        // set.
        updateCheckoutHint();
        recalculate();
        updateViews();
    }

    public void addSet() {
        sets++;
    }

    public void clearInput() {
        // Clears the typed score without the bust check that removeLastDigit makes.
        inputView.setText("");
    }

    public void resetLegs()
    {
        // Only the per-set leg count is reset; legsWon and sets are kept.
        legs = 0;
    }

    public void resetSession()
    {
        // Clears only the session list; sessionAvg changes on the next recalculate.
        sessionVisits.clear();
    }

    public float getCheckoutPercentage()
    {
        // e.g. 3 legs won with 12 double attempts gives 25.0; it returns -1 when either is 0.
        return (legsWon > 0 && doubleAttempts > 0) ? 100.0f * legsWon / doubleAttempts : -1.0f;
    }

    public String getCheckoutRatio()
    {
        // Plain "won/attempts" text, e.g. "3/12"; it gives "0/0" before any attempts.
        return legsWon + "/" + doubleAttempts;
    }

    public int getDartsThrown() {
        return dartsThrown;
    }

    public int getRemaining()
    {
        return remaining;
    }

    public String getPlayerKey()
    {
        return playerKey;
    }

    public Map buildStatsMap(int totalLegs, String savedBy)
    {
        Map updateMap = new HashMap();
        // Numbers are written as strings, averages of -1 as "-1.0", and the two lists stay as
        // lists.
        updateMap.put("playername", playerName);

        updateMap.put("sets", Integer.toString(sets));
        updateMap.put("legs", Integer.toString(legs));
        updateMap.put("bestlegaverage", Float.toString(bestLegAvg));
        updateMap.put("worstlegaverage", Float.toString(worstLegAvg));
        updateMap.put("matchaverage", Float.toString(matchAvg));
        updateMap.put("scoringdartsaverage", Float.toString(scoringAvg));
        updateMap.put("first9average", Float.toString(first9Avg));
        updateMap.put("dartstowinaverage", Long.toString(dartsToWinAvg));
        // The checkout keys are left out altogether, not written as empty, when checkout stats are
        // off.
        if (showCheckoutStats)
        {
            updateMap.put("doubleattempts", Integer.toString(doubleAttempts));
            updateMap.put("checkoutpercentage", Float.toString(getCheckoutPercentage()));
        }
        updateMap.put("legswontotal", Integer.toString(legsWon));
        updateMap.put("bestleg", Long.toString(bestLegDarts));
        updateMap.put("highestscore", Long.toString(highestScore));
        updateMap.put("highestcheckout", Long.toString(highestCheckout));
        updateMap.put("averagecheckout", Long.toString(averageCheckout));
        updateMap.put("numouts50", Long.toString(outs50));
        updateMap.put("numouts100", Long.toString(outs100));
        updateMap.put("breaks", Long.toString(breaks));
        updateMap.put("totalthrows", Long.toString(totalThrows));
        updateMap.put("totallegs", Integer.toString(totalLegs));
        // Both bucket sets are saved whatever statHighScore is, so either can be shown later.
        updateMap.put("num60", Long.toString(count60To79));
        updateMap.put("num80", Long.toString(count80To99));
        updateMap.put("num100", Long.toString(count100To139));
        updateMap.put("num140", Long.toString(count140To179));
        updateMap.put("num180", Long.toString(count180));
        updateMap.put("num51", Long.toString(count51To70));
        updateMap.put("num71", Long.toString(count71To90));
        updateMap.put("num91", Long.toString(count91To130));
        updateMap.put("num131", Long.toString(count131To170));
        updateMap.put("num171", Long.toString(count171Plus));
        // Timestamp in milliseconds from the device clock at build time.
        updateMap.put("lastsaved", Long.toString(System.currentTimeMillis()));
        updateMap.put("startscore", Integer.toString(startScore));
        updateMap.put("handicap", Integer.toString(handicap));
        updateMap.put("matchtype", gameType.toString());
        // The same list objects as this player holds, not copies made here.
        updateMap.put("dartstowin", dartsToWin);
        updateMap.put("checkouts", checkoutScores);
        updateMap.put("savedby", savedBy);
        updateMap.put("source", "Android");

        return updateMap;
    }

    public int getHandicap()
    {
        return handicap;
    }

    public int getHighestCheckout() {
        return highestCheckout;
    }

    public int getHighestScore() {
        return highestScore;
    }

    public String getInputText()
    {
        if (inputView!=null)
        {
            return inputView.getText().toString();
        }
        return "";
    }

    /* score of the last visit in this leg, or -1 if there is none */
    public int getLastVisitScore() {
        // -1 is the "no visit" result that updateViews turns into a blank label.
        int finish = -1;
        if (visits != null && !visits.isEmpty()) {
            int size = visits.size();
            Visit temp = (Visit) visits.get(size - 1);
            finish = temp.getScore();
        }
        return finish;
    }

    public ArrayList getVisits() {
        // Returns the live list, so changes by the caller affect remaining and the averages on the
        // next refresh.
        return visits;
    }

    public int getLegs()
    {
        return legs;
    }

    public int getLegsWon()
    {
        return legsWon;
    }

    public float getMatchAverage()
    {
        return matchAvg;
    }

    public String buildStatsSummary()
    {
        // The summary uses one decimal, e.g. 68.33 shows as 68.3.
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumFractionDigits(1);
        decimalFormat.setMaximumFractionDigits(1);

        float checkoutPct;
        String statvalue1 = "-";
        String statname1;
        // The first slot defaults to match average for code 0 or any unknown code.
        switch (firstStatKind)
        {
            case 1:
                // leg average
                statname1 = context.getString(R.string.leg_average_short);
                statvalue1 = this.legAvg != -1 ? decimalFormat.format(legAvg) : "-";
                break;

            case 2:
                // highest score
                statname1 = context.getString(R.string.highest_score_short);
                statvalue1 = highestScore == 0 ? "-" : Integer.toString(highestScore);
                break;

            case 3:
                // highest checkout
                statname1 = context.getString(R.string.highest_checkout_short);
                statvalue1 = highestCheckout == 0 ? "-" : Integer.toString(highestCheckout);
                break;

            case 4:
                // checkout %
                statname1 = context.getString(R.string.checkout_percentage_short);
                checkoutPct = getCheckoutPercentage();
                statvalue1 = checkoutPct == -1 ? "-" : String.format("%.0f%%", checkoutPct);
                break;

            case 5:
                // checkouts
                statname1 = context.getString(R.string.checkouts_short);
                statvalue1 = getCheckoutRatio();
                break;

            case 0:
            default:
                // match average
                statname1 = context.getString(R.string.match_average_short);
                statvalue1 = this.matchAvg != -1 ? decimalFormat.format(matchAvg) : "-";
                break;
        }

        String statname2;
        String statvalue2 = "-";
        // The second slot defaults to leg average for code 1 or any unknown code, so the two slots
        // differ by default.
        switch (secondStatKind)
        {
            case 2:
                // highest score
                statname2 = context.getString(R.string.highest_score_short);
                statvalue2 = highestScore == 0 ? "-" : Integer.toString(highestScore);
                break;

            case 3:
                // highest checkout
                statname2 = context.getString(R.string.highest_checkout_short);
                statvalue2 = highestCheckout == 0 ? "-" : Integer.toString(highestCheckout);
                break;

            case 4:
                // checkout %
                statname2 = context.getString(R.string.checkout_percentage_short);
                checkoutPct = getCheckoutPercentage();
                statvalue2 = checkoutPct == -1 ? "-" : String.format("%.0f%%", checkoutPct);
                break;

            case 5:
                // checkouts
                statname2 = context.getString(R.string.checkouts_short);
                statvalue2 = getCheckoutRatio();
                break;

            case 0:
                // match average
                statname2 = context.getString(R.string.match_average_short);
                statvalue2 = matchAvg != -1 ? decimalFormat.format(matchAvg) : "-";
                break;
            case 1:
            default:
                // leg average
                statname2 = context.getString(R.string.leg_average_short);
                statvalue2 = this.legAvg != -1 ? decimalFormat.format(legAvg) : "-";
                break;

        }
        // Fills a string resource with name and value for each slot; updateViews renders the
        // result as HTML.
        return context.getString(R.string.pref_1_pref_2, statname1, statvalue1, statname2, statvalue2);
    }

    /**
     * Helper Methods to retrieve instance variables
     */
    public String getPlayerName() {
        return playerName;
    }

    public void removeLastDigit() {
        String value = getInputText();
        // Removes the bust text whole, otherwise deletes the last typed digit, e.g. "180" becomes
        // "18".
        if (value.length() > 0) inputView.setText(value.equals(context.getString(R.string.bust)) ? "" : value.substring(0, value.length() - 1));
    }
}
