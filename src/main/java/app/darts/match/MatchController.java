/*
 * Runs one darts match for the screen that owns it. Players are added in throwing order under keys
 * 1, 2, 3 and so on. submitThrow checks each visit, then either records it and passes the turn or
 * asks for checkout confirmation. A confirmed checkout goes through advanceTurn, which rotates the
 * leg and set starters, calls isMatchOver and refreshes the display. Bot visits come from a chain
 * of delayed Handler posts that fill a dialog dart by dart and then go back through submitThrow.
 * saveMatch writes the match and per-player copies to Firebase Realtime Database, and
 * showShareDialog builds a stats table that can be captured as an image and shared.
 */
package app.darts.match;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.dorravia.dartsscoreboard.AutoResizeTextView;
import com.dorravia.dartsscoreboard.MatchMulti;
import com.dorravia.dartsscoreboard.R;
import com.dorravia.dartsscoreboard.activity.MatchTabbed;

import app.scoreboard.AuthBaseActivity;
import app.scoreboard.CheckoutHints;
import match.Player;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The hosting activity is cast to AuthBaseActivity when sharing and saving, and is checked against
 * MatchMulti and MatchTabbed on refresh, so those paths need it to be one of these types.
 */
public class MatchController {

    /**
     * Key of the account saving the match. It is written as savedby and used as the saver's own
     * history node; an empty string skips the saver's history and timeline entries.
     */
    private final String matchKey;
    private final boolean autoSave;
    /**
     * Gets one recordVisit call at the end of each bot visit; may be null.
     */
    private final StatsSink matchListener;
    private final Context context;
    private final Activity activity;
    /**
     * Players keyed 1..playerCount in throwing order. TreeMap iterates in ascending key order,
     * which the share table, saved player maps, names and result strings all rely on.
     */
    private final TreeMap<Integer, Player> players = new TreeMap<>();
    /**
     * Taken once at construction; saved as starttime and passed to each player's result and
     * match-info saves.
     */
    private final long startTime;

    private final TextView scoreLabel;
    private final int startScore;
    private final int legsPerSet;
    /**
     * Passed as the mode argument of isValidScore for every submitThrow call; the bot's own
     * dart-by-dart check in applyBotThrow always uses mode 2 instead.
     */
    private final int checkoutMode;
    private final boolean includeDoubleAttempts;
    private final MatchUnit scoringMode;
    private final LimitType limitType;
    /**
     * Delay between bot darts and before the visit is submitted.
     */
    private final int botDelayMs;

    /**
     * currentPlayerKey is the player throwing now. legStarter is the player who threw first in the
     * current leg. setStarter is the player who threw first in the current set. advanceTurn rotates
     * legStarter after each leg and setStarter after each set.
     */
    private int currentPlayerKey;
    private int legStarter;
    private int setStarter;
    /**
     * Cached size of players, kept current by addPlayer; every rotation wraps from playerCount
     * back to 1.
     */
    private int playerCount;

    /**
     * Not final: advanceTurn sets it to -1 once the match is over, and later saves then write -1
     * as towinmatch.
     */
    private int targetWins;

    // Firebase references
    private final DatabaseReference matchRefBase;
    private final DatabaseReference playersRef;
    private final DatabaseReference historyRef;
    private final DatabaseReference statsRef;
    private final DatabaseReference resultsRef;
    /**
     * Null until the first saveMatch pushes a new child. Later saves reuse it, so they overwrite
     * the same match node.
     */
    private DatabaseReference matchRef;
    /**
     * Saver's history node for this match, resolved on the first save that has a non-empty
     * matchKey and then reused.
     */
    private DatabaseReference playerHistoryRef;

    /**
     * Built on the first bot turn and reused for every later bot visit; showBotDialog clears its
     * views each time.
     */
    private AlertDialog botDialog;

    // Bot dialog TextViews (for updating bot throws dynamically)
    private TextView dart1View, dart2View, dart3View;
    private TextView throwScoreView, totalScoreView;

    public MatchController(String matchKey, boolean autoSave, StatsSink matchListener,
                          int botCount, TextView scoreLabel, int startScore,
                          MatchUnit scoringMode, LimitType limitType, int targetWins,
                          int legsPerSet, int checkoutMode, boolean includeDoubleAttempts,
                          Context context, Activity activity,
                          DatabaseReference matchRefBase,
                          DatabaseReference playersRef,
                          DatabaseReference historyRef,
                          DatabaseReference statsRef,
                          DatabaseReference resultsRef) {
        this.matchKey = matchKey;
        this.autoSave = autoSave;
        this.matchListener = matchListener;
        this.context = context;
        this.activity = activity;
        this.scoreLabel = scoreLabel;
        this.startScore = startScore;
        this.scoringMode = scoringMode;
        this.limitType = limitType;
        this.targetWins = targetWins;
        this.legsPerSet = legsPerSet;
        this.checkoutMode = checkoutMode;
        this.includeDoubleAttempts = includeDoubleAttempts;
        this.startTime = System.currentTimeMillis();
        this.matchRefBase = matchRefBase;
        this.playersRef = playersRef;
        this.historyRef = historyRef;
        this.statsRef = statsRef;
        this.resultsRef = resultsRef;

        currentPlayerKey = 1;
        legStarter = 1;
        setStarter = 1;
        // Bots get longer pauses as their number grows; for example, two bots give (1 + 2) * 500 =
        // 1500 ms per step.
        botDelayMs = (1 + botCount) * 500;
    }

    // --- Table building ---

    public void showShareDialog() {
        // Full-screen dialog, so the captured frame layout holds only the stats table and its
        // logos.
        final Dialog shareDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.share_match, null);
        LinearLayout llShareLayout = view.findViewById(R.id.llShareLayout);
        llShareLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        ll.setMargins(0, 6, 0, 6);

        // If any player has a 180, the 180s row replaces the highest-score row. The table keeps
        // the same number of rows either way.
        boolean has180s = false;
        for (Player p : players.values()) {
            if (p.getCount180() > 0) { has180s = true; break; }
        }

        llShareLayout.addView(createSpacer());
        llShareLayout.addView(createLogoLayout());
        llShareLayout.addView(createSpacer());
        // Row order: names, legs or sets, average, 180s or highest score, highest checkout, then
        // checkout percentage only when double attempts are tracked.
        llShareLayout.addView(buildColumn(0, playerCount), ll);
        llShareLayout.addView(createSpacer());
        llShareLayout.addView(buildColumn(1, playerCount), ll);
        llShareLayout.addView(buildColumn(2, playerCount), ll);
        llShareLayout.addView(buildColumn(has180s ? 6 : 3, playerCount), ll);
        llShareLayout.addView(buildColumn(4, playerCount), ll);
        if (includeDoubleAttempts) {
            llShareLayout.addView(buildColumn(5, playerCount), ll);
        }
        llShareLayout.addView(createSpacer());
        llShareLayout.addView(createSpacer());
        llShareLayout.addView(createSiteFooter());
        llShareLayout.addView(createSpacer());

        final FrameLayout flShareLayout = view.findViewById(R.id.flShareLayout);
        ImageView ivShareScreenshot = view.findViewById(R.id.ivShareScreenshot);
        // The screenshot is taken from the frame layout at click time, so it matches what is on
        // screen then.
        ivShareScreenshot.setOnClickListener(v -> shareScreenshot(flShareLayout, v));
        ImageView ivShareClose = view.findViewById(R.id.ivShareClose);
        ivShareClose.setOnClickListener(v -> cancelDialog(shareDialog, v));

        shareDialog.setContentView(view);
        shareDialog.setTitle(context.getString(R.string.share));
        shareDialog.show();
    }

    /**
     * Despite its name, this builds one horizontal row with a cell per player. The label cell goes
     * in after the first player in a two-player match, giving "name VS name", and before the first
     * player otherwise.
     */
    private LinearLayout buildColumn(int rowType, int pCount) {
        LinearLayout col = new LinearLayout(activity);
        int i = 1;
        // With two players the label goes between the two values; with any other count it leads
        // the row.
        int vsRow = pCount == 2 ? 2 : 1;
        for (Player player : players.values()) {
            // Computed on every pass, but only used on the pass that adds the header cell.
            String rowName = getRowLabel(rowType, pCount);
            String playerValue = formatCell(rowType, player);
            if (i == vsRow) {
                col.addView(makeHeaderCell(rowType, rowName, pCount));
            }
            col.addView(makeCell(rowType, i, pCount, playerValue));
            i++;
        }
        return col;
    }

    /**
     * Row types 0 to 6 map to names, legs or sets, average, highest score, highest checkout,
     * checkout percentage and 180s. The name row has a label only in two-player matches ("VS").
     */
    private String getRowLabel(int rowType, int pCount) {
        String label = "";
        if (rowType == 0) {
            if (pCount == 2) label = "VS";
        } else if (rowType == 1) {
            label = (scoringMode == MatchUnit.SETS) ? context.getString(R.string.sets).toUpperCase() : context.getString(R.string.legs).toUpperCase();
        } else if (rowType == 2) {
            label = context.getString(R.string.average).toUpperCase();
        } else if (rowType == 3) {
            label = context.getString(R.string.highest_score).toUpperCase();
        } else if (rowType == 4) {
            label = context.getString(R.string.highest_checkout).toUpperCase();
        } else if (rowType == 5) {
            label = context.getString(R.string.checkouts).toUpperCase();
        } else if (rowType == 6) {
            label = context.getString(R.string.oneeighties);
        }
        return label;
    }

    private String formatCell(int rowType, Player player) {
        // Checkout percentage uses one decimal place and the average uses two; both follow the
        // default locale's separators.
        DecimalFormat f = new DecimalFormat();
        f.setMinimumFractionDigits(1);
        f.setMaximumFractionDigits(1);
        DecimalFormat d = new DecimalFormat();
        d.setMinimumFractionDigits(2);
        d.setMaximumFractionDigits(2);
        String playerValue = "";
        if (rowType == 0) {
            playerValue = player.getPlayerName();
        } else if (rowType == 1) {
            playerValue = Integer.toString((scoringMode == MatchUnit.SETS) ? player.getSets() : player.getLegs());
        } else if (rowType == 2) {
            // -1 marks "no average yet" and is shown as a dash; highest score and checkout use 0
            // as the same marker.
            playerValue = player.getMatchAverage() != -1 ? d.format(player.getMatchAverage()) : "-";
        } else if (rowType == 3) {
            playerValue = player.getHighestScore() != 0 ? Integer.toString(player.getHighestScore()) : "-";
        } else if (rowType == 4) {
            playerValue = player.getHighestCheckout() != 0 ? Integer.toString(player.getHighestCheckout()) : "-";
        } else if (rowType == 5) {
            playerValue = player.getCheckoutPercentage() != -1 ? f.format(player.getCheckoutPercentage()) + "%" : "-";
        } else if (rowType == 6) {
            playerValue = Integer.toString(player.getCount180());
        }
        return playerValue;
    }

    private TextView makeHeaderCell(int rowType, String label, int pCount) {
        // Weight 3 against 2 for player cells makes the label column a bit wider; for two players
        // the row splits 2:3:2.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
        ll.setMargins(10, 0, 10, 0);
        TextView cell = new TextView(activity);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(20, 0, 20, 0);
        cell.setText(label);
        cell.setLayoutParams(ll);
        // Labels use a smaller style once there are more than two players, to fit the narrower
        // cells.
        int style = pCount > 2 ? R.style.ShareDescriptionTextS : R.style.ShareDescriptionText;
        // Before API 23 only the Context overload of setTextAppearance exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cell.setTextAppearance(activity.getApplicationContext(), style);
        } else {
            cell.setTextAppearance(style);
        }
        return cell;
    }

    private AutoResizeTextView makeCell(int rowType, int position, int pCount, String text) {
        AutoResizeTextView cell = new AutoResizeTextView(activity);
        if (rowType == 0) cell.setMaxLines(2);
        else cell.setMaxLines(1);
        // Zero width with weight 2 lets the players share the row width equally.
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
        // In two-player rows the left value is right-aligned and the right value left-aligned, so
        // both sit next to the middle label. Names are also bottom-aligned so two-line names line
        // up.
        if (pCount == 2) {
            if (rowType == 0 && position == 1) cell.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            else if (rowType == 0 && position == 2) cell.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            else if (position == 1) cell.setGravity(Gravity.RIGHT);
            else if (position == 2) cell.setGravity(Gravity.LEFT);
            else cell.setGravity(Gravity.CENTER);
        } else {
            cell.setGravity(Gravity.CENTER);
        }
        cell.setPadding(0, 30, 0, 30);
        cell.setText(text);
        // Three sizes: the normal style for up to two players, the small style for three, the
        // extra-small style for four or more.
        int style = pCount > 3 ? R.style.ShareTextXS : pCount > 2 ? R.style.ShareTextS : R.style.ShareText;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cell.setTextAppearance(activity.getApplicationContext(), style);
        } else {
            cell.setTextAppearance(style);
        }
        if (rowType == 0) {
            cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
        }
        return cell;
    }

    private LinearLayout createSiteFooter() {
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(activity);
        // Height is in pixels, not dp.
        logo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60));
        logo.setImageResource(R.drawable.home_site);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        row.addView(logo);
        return row;
    }

    private LinearLayout createLogoLayout() {
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(activity);
        // Height is in pixels, not dp, as with the footer logo.
        logo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 400));
        logo.setImageResource(R.drawable.home_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        row.addView(logo);
        return row;
    }

    private View createSpacer() {
        View sp = new View(activity);
        sp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        return sp;
    }

    // --- Helper methods ---

    private Player getPreviousPlayer() {
        // Wraps around: with three players and current key 1 this returns player 3. undoThrow and
        // updateHeader both rely on it meaning "who threw last".
        return (currentPlayerKey > 1) ? players.get(currentPlayerKey - 1) : players.get(playerCount);
    }

    private int getTotalLegs() {
        int total = 0;
        // Sums getLegsWon rather than getLegs. The result is passed to each player's stats map and
        // stats save.
        for (Player p : players.values()) total += p.getLegsWon();
        return total;
    }

    // --- Turn management ---

    private void advanceTurn(int key) {
        // A leg won by anyone other than its starter counts as a break.
        if (key != legStarter) {
            players.get(key).addBreak();
        }

        boolean legCompleted = true;
        // In sets mode a won leg adds to the set only; a set is awarded when the player's legs
        // reach legsPerSet.
        if (scoringMode == MatchUnit.SETS) {
            players.get(key).completeLeg();
            // Set not yet decided: only the leg starter rotates, and the next leg opens with them.
            if (players.get(key).getLegs() < legsPerSet) {
                if (legStarter < playerCount) legStarter++;
                else legStarter = 1;
                currentPlayerKey = legStarter;
            } else {
                // isMatchOver is called after addSet so the new set is counted. Every player's
                // legs are reset only afterwards, so the check still sees the final set state.
                players.get(key).addSet();
                if (isMatchOver(players.get(key))) {
                    showMatchEnded();
                    targetWins = -1;
                    legCompleted = false;
                }
                for (Player p : players.values()) { p.resetLegs(); p.resetSession(); }
                // A new set starts with the next set starter. legStarter and currentPlayerKey both
                // follow it.
                if (setStarter < playerCount) setStarter++;
                else setStarter = 1;
                legStarter = setStarter;
                currentPlayerKey = legStarter;
            }
        } else {
            // The leg is completed before isMatchOver so the winning leg is counted.
            players.get(key).completeLeg();
            if (isMatchOver(players.get(key))) {
                showMatchEnded();
                targetWins = -1;
                // legCompleted false stops refreshPlayers from opening the bot dialog once the
                // match is over.
                legCompleted = false;
            }
            // Legs mode: the leg starter always rotates by one and that player throws next.
            if (legStarter < playerCount) legStarter++;
            else legStarter = 1;
            currentPlayerKey = legStarter;
        }

        // Every player's leg is closed, and only the next leg starter is marked highlighted.
        for (Map.Entry<Integer, Player> entry : players.entrySet()) {
            Player p = entry.getValue();
            p.endLeg();
            p.setStatusHighlighted(entry.getKey() == legStarter);
        }

        // Passes false only when the match has just ended, so no bot turn starts after the end
        // dialog.
        refreshPlayers(legCompleted);
        updateHeader();
        // With autoSave every finished leg is written straight away; plain visits are not saved
        // from this class.
        if (autoSave) saveMatch();
    }

    private boolean isMatchOver(Player player) {
        // Unlimited matches never end here.
        if (limitType == LimitType.UNLIMITED) return false;
        int matchLegsOrSets = (scoringMode == MatchUnit.SETS) ? player.getSets() : player.getLegs();
        int allLegsOrSets = 0;
        for (Player p : players.values()) {
            allLegsOrSets += (scoringMode == MatchUnit.SETS) ? p.getSets() : p.getLegs();
        }
        // With three or more players and a non-first-to limit, the match ends when all wins add up
        // to targetWins, or when no other player can still catch the leader.
        if (limitType != LimitType.FIRSTTO && players.size() >= 3) {
            if (targetWins == allLegsOrSets) return true;
            boolean gotWinner = false;
            // The leader is the first player, in key order, with the highest count; a later player
            // with an equal count does not replace it. If everyone has 0, the key stays 0 and
            // nobody is skipped below.
            int leadingPlayerKey = 0;
            int leadingPlayerLegsOrSets = 0;
            int winsNeededToWin = targetWins - allLegsOrSets;
            for (Map.Entry<Integer, Player> entry : players.entrySet()) {
                Player p = entry.getValue();
                int l = (scoringMode == MatchUnit.SETS) ? p.getSets() : p.getLegs();
                if (l > leadingPlayerLegsOrSets) {
                    leadingPlayerKey = entry.getKey();
                    leadingPlayerLegsOrSets = l;
                }
            }
            // Each rival's best case is their count plus every remaining win. For example,
            // targetWins 7 with counts 4, 1, 1 leaves 1 to play; the best rival reaches 2, which
            // is below 4, so the match is over.
            int bestRemaining = 0;
            for (Map.Entry<Integer, Player> entry : players.entrySet()) {
                int k = entry.getKey();
                if (k != leadingPlayerKey) {
                    Player p = entry.getValue();
                    int l = winsNeededToWin + ((scoringMode == MatchUnit.SETS) ? p.getSets() : p.getLegs());
                    if (l > bestRemaining) bestRemaining = l;
                }
            }
            if (bestRemaining < leadingPlayerLegsOrSets) gotWinner = true;
            return gotWinner;
        }
        // First-to and single-player matches need exactly targetWins. Otherwise the target is a
        // majority: best of 5 with two players needs floor(5 / 2) + 1 = 3.
        int winningNumberOfWins = (limitType == LimitType.FIRSTTO || players.size() == 1)
                ? targetWins
                : ((int) Math.floor((double) targetWins / (double) players.size()) + 1);
        if (matchLegsOrSets == winningNumberOfWins) return true;
        // Best-of also ends once every scheduled leg or set has been played, even with no
        // majority.
        return (limitType == LimitType.BESTOF && targetWins == allLegsOrSets);
    }

    private void showMatchEnded() {
        // The OK button only closes the dialog; the end state is already applied by advanceTurn.
        new AlertDialog.Builder(context)
                .setTitle(R.string.match_ended)
                .setMessage(R.string.win_match_info)
                .setPositiveButton(R.string.ok, (dialog, which) -> dismissClick(dialog, which))
                .show();
    }

    // --- Bot/AI throwing ---

    private void scheduleBotThrow(int dartNo, Player player, int total, int doubles) {
        // Dart numbers outside 1..3 leave dartView null.
        TextView dartView = null;
        if (dartNo == 1) dartView = dart1View;
        else if (dartNo == 2) dartView = dart2View;
        else if (dartNo == 3) dartView = dart3View;
        TextView finalDartView = dartView;
        // Each dart is played after botDelayMs on the calling thread's looper, so the dialog fills
        // in one dart at a time.
        new Handler().postDelayed(() -> applyBotThrow(player, total, dartNo, doubles, finalDartView), botDelayMs);
    }

    /**
     * total is the score of the earlier darts in this visit. The player's remaining score is not
     * changed until submitThrow, so the checkout is looked up for remaining minus total.
     */
    private void applyBotThrow(Player player, int total, int dartNo, int doubles, TextView dartView) {
        int currentRemaining = player.getRemaining();
        DartThrow result = player.findCheckout(currentRemaining - total, dartNo);
        int points = result.getTotal();
        String pointsText = result.describeThrow();
        int newTotal = total + points;
        if (result.isDoubled()) doubles++;
        // Mode 2 rejects an average above 60 per dart and any finish that leaves 1 or less than 0.
        // For example, remaining 40 with a new total of 39 leaves 1, which counts as a bust.
        if (isValidScore(player.getRemaining(), newTotal, dartNo, 2, player.getStartScore())) {
            dartView.setText(pointsText);
            throwScoreView.setText(Integer.toString(newTotal));
            int newRemaining = currentRemaining - newTotal;
            totalScoreView.setText(Integer.toString(newRemaining));
            // After the third dart the visit always ends. Reaching zero without a final double is
            // submitted as 0 points and not as a checkout.
            if (dartNo == 3) {
                boolean finished = newRemaining == 0 && result.getMultiplier() == 2;
                int finalPoints = (newRemaining == 0 && result.getMultiplier() != 2) ? 0 : newTotal;
                int finalDoubles = doubles;
                new Handler().postDelayed(() -> finishLegWithDelay(finalPoints, 3, finalDoubles, finished), botDelayMs);
            } else if (newRemaining == 0) {
                if (result.getMultiplier() == 2) {
                    int finalDoubles = doubles;
                    new Handler().postDelayed(() -> finishLegAfterBust(newTotal, dartNo, finalDoubles), botDelayMs);
                } else {
                    dartView.setText(context.getResources().getString(R.string.bust).toUpperCase());
                    int finalDoubles = doubles;
                    new Handler().postDelayed(() -> endBustTurn(finalDoubles), botDelayMs);
                }
            } else {
                scheduleBotThrow(dartNo + 1, player, newTotal, doubles);
            }
        } else {
            dartView.setText(context.getResources().getString(R.string.bust));
            int finalDoubles = doubles;
            new Handler().postDelayed(() -> endBustTurnDelayed(finalDoubles), botDelayMs);
        }
    }

    /**
     * Each bot ending submits the visit, tells the listener, then closes the dialog, in that
     * order.
     */
    private void finishLegWithDelay(int finalPoints, int dartNo, int doubles, boolean finished) {
        submitThrow(finalPoints, dartNo, doubles, finished);
        notifyListener();
        dismissBotDialog();
    }

    private void finishLegAfterBust(int newTotal, int dartNo, int doubles) {
        submitThrow(newTotal, dartNo, doubles, true);
        notifyListener();
        dismissBotDialog();
    }

    /**
     * Bust ending: 0 points over three darts, not a finish.
     */
    private void endBustTurn(int doubles) {
        submitThrow(0, 3, doubles, false);
        notifyListener();
        dismissBotDialog();
    }

    /**
     * Same steps as endBustTurn; used for busts caught by the score check.
     */
    private void endBustTurnDelayed(int doubles) {
        submitThrow(0, 3, doubles, false);
        notifyListener();
        dismissBotDialog();
    }

    private void notifyListener() {
        if (matchListener != null) {
            // Reads currentPlayerKey at call time. After a visit that was not a finish,
            // submitThrow has already moved it to the next player.
            matchListener.recordVisit(3, players.get(currentPlayerKey).getRemaining());
        }
    }

    private void dismissBotDialog() {
        // Dismissing while the activity is finishing is skipped, since the window may already be
        // gone.
        if (botDialog != null && botDialog.isShowing() && !activity.isFinishing()) {
            botDialog.dismiss();
        }
    }

    // --- Validation ---

    private boolean isValidScore(int remaining, int points, int darts, int mode, int startScore) {
        // Any visit averaging more than 60 a dart is rejected; for example, 181 in 3 darts gives
        // 60.33.
        if ((float) points / (float) darts > 60) return false;
        int diff = remaining - points;
        // Mode 1 allows any remainder from 0 up to the player's start score. Mode 3 also rejects 1
        // and 2, and every other mode rejects 1. For example, remaining 100 and 99 scored is
        // allowed only in mode 1.
        if (mode == 1) return diff >= 0 && diff <= startScore;
        if (mode == 3) return (diff >= 0 && diff != 1 && diff != 2) && diff <= startScore;
        return (diff >= 0 && diff != 1) && diff <= startScore;
    }

    // --- Firebase serialization ---

    private Map toFirebaseMap(String savedBy) {
        // Untyped maps are passed to Firebase setValue. Nested maps become child nodes.
        Map temp = new HashMap();
        Map playerMap = new HashMap();
        // Player entries are renumbered "1", "2" and so on in iteration order, whatever their map
        // keys are.
        int key = 1;
        for (Player p : players.values()) {
            playerMap.put(Integer.toString(key), p.buildStatsMap(getTotalLegs(), savedBy));
            key++;
        }
        // Here the times are stored as numbers; toSimpleMap stores the same values as strings.
        temp.put("starttime", startTime);
        temp.put("lastsaved", System.currentTimeMillis());
        temp.put("name", playerNames());
        temp.put("result", resultString());
        temp.put("startscore", Integer.toString(startScore));
        temp.put("matchtype", scoringMode.toString());
        temp.put("towinmatch", Integer.toString(targetWins));
        temp.put("includedoubleattempts", includeDoubleAttempts);
        temp.put("source", "Android");
        temp.put("players", playerMap);
        temp.put("savedby", savedBy);
        return temp;
    }

    private Map toSimpleMap(String savedBy) {
        Map temp = new HashMap();
        // Short copy for history nodes: the summary fields only, without per-player stats or the
        // double-attempts flag.
        temp.put("starttime", Long.toString(startTime));
        temp.put("lastsaved", Long.toString(System.currentTimeMillis()));
        temp.put("name", playerNames());
        temp.put("result", resultString());
        temp.put("startscore", Integer.toString(startScore));
        temp.put("savedby", savedBy);
        temp.put("matchtype", scoringMode.toString());
        temp.put("towinmatch", Integer.toString(targetWins));
        temp.put("source", "Android");
        return temp;
    }

    /**
     * Names in key order joined by " - ", for example "Ann - Bob - Cy"; empty when there are no
     * players.
     */
    private String playerNames() {
        String str = "";
        boolean first = true;
        for (Player p : players.values()) {
            if (first) {
                str += p.getPlayerName();
                first = false;
            } else {
                str += " - " + p.getPlayerName();
            }
        }
        return str;
    }

    /**
     * Legs or sets in key order, in the same layout as playerNames, for example "3 - 1".
     */
    private String resultString() {
        String str = "";
        boolean first = true;
        for (Player p : players.values()) {
            if (first) {
                str += (scoringMode == MatchUnit.SETS) ? Integer.toString(p.getSets()) : Integer.toString(p.getLegs());
                first = false;
            } else {
                str += " - " + ((scoringMode == MatchUnit.SETS) ? p.getSets() : p.getLegs());
            }
        }
        return str;
    }

    // --- Bot dialog ---

    private void showBotDialog(Player player) {
        // The dialog and its view fields are created once. Later bot turns reuse them, so builder
        // settings apply only on the first build.
        if (botDialog == null) {
            buildBotDialog(player);
        }
        // Shown first, then cleared: dart boxes are emptied, the visit score is set to 0 and the
        // total to the bot's remaining score before the first dart is scheduled.
        botDialog.show();
        dart1View.setText("");
        dart2View.setText("");
        dart3View.setText("");
        throwScoreView.setText("0");
        totalScoreView.setText(Integer.toString(player.getRemaining()));
        scheduleBotThrow(1, player, 0, 0);
    }

    /**
     * Fills the five view fields that applyBotThrow later writes to, so this must run before any
     * bot dart is played.
     */
    private void buildBotDialog(Player player) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_botscore, null);
        dart1View = view.findViewById(R.id.tvBotDart1);
        dart2View = view.findViewById(R.id.tvBotDart2);
        dart3View = view.findViewById(R.id.tvBotDart3);
        throwScoreView = view.findViewById(R.id.tvBotThrowScore);
        totalScoreView = view.findViewById(R.id.tvBotTotalScore);
        builder.setView(view);
        builder.setTitle(activity.getResources().getString(R.string.bot_throws_now, player.getPlayerName()));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // Not cancelable, so the bot visit cannot be cut off halfway from the dialog.
        builder.setCancelable(false);
        botDialog = builder.create();
        // Moves the dialog to the bottom of the screen, leaving the scoreboard above it visible.
        Window window = botDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
    }

    // --- Throw submission ---

    public void submitThrow(int points, int dartNo, int doubles, boolean finished) {
        // Uses the current player's own start score, which may differ from the match start score.
        int currentRemaining = players.get(currentPlayerKey).getRemaining();
        int startScore = players.get(currentPlayerKey).getStartScore();
        boolean validScore = isValidScore(currentRemaining, points, dartNo, checkoutMode, startScore);
        if (!validScore) {
            // "dart" becomes "darts" by appending "s" when more than one dart is given.
            String reason = activity.getResources().getString(R.string.score_not_possible_with_darts, Integer.toString(points), Integer.toString(dartNo));
            if (dartNo > 1) reason += "s";
            Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
        } else {
            // Double attempts are worked out from the remaining score before this visit is
            // applied.
            int doubleAttempts = CheckoutHints.doubleAttempts(doubles, players.get(currentPlayerKey).getRemaining(), points);
            // A finish needs both the caller's flag and an exact zero. Nothing is applied until
            // the dialog is confirmed; Cancel leaves all state as it was.
            if (finished && players.get(currentPlayerKey).getRemaining() - points == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                DialogInterface.OnClickListener listener;
                // Bot players, who get the bot dialog, are never asked which
                // dart finished.
                if (includeDoubleAttempts && !players.get(currentPlayerKey).isBot) {
                    // The dart choices depend on the remaining score: above 110 only dart 3 is
                    // offered, above 50 darts 2 and 3, otherwise all three.
                    String dart1 = context.getResources().getString(R.string.dart_1);
                    String dart2 = context.getResources().getString(R.string.dart_2);
                    String dart3 = context.getResources().getString(R.string.dart_3);
                    CharSequence[] items = new CharSequence[]{dart1, dart2, dart3};
                    int[] poss = new int[]{1, 2, 3};
                    if (players.get(currentPlayerKey).getRemaining() > 110) {
                        items = new CharSequence[]{dart3};
                        poss = new int[]{3};
                    } else if (players.get(currentPlayerKey).getRemaining() > 50) {
                        items = new CharSequence[]{dart2, dart3};
                        poss = new int[]{2, 3};
                    }
                    builder.setTitle(context.getResources().getString(R.string.checkout_question_dart_title, players.get(currentPlayerKey).getPlayerName()))
                            .setSingleChoiceItems(items, items.length - 1, (dialog, which) -> ignoreClick(dialog, which));
                    final int[] finalPoss = poss;
                    // poss maps the checked list position back to a dart number, since the list
                    // may start at dart 2 or 3.
                    listener = (dialog, which) -> confirmCheckoutWithDart(finalPoss, doubleAttempts, points, dialog, which);
                } else {
                    // The message shows the dart count after this visit, for example 18 darts
                    // thrown plus 3 gives 21.
                    builder.setTitle(context.getResources().getString(R.string.checkout_question_title, players.get(currentPlayerKey).getPlayerName()))
                            .setMessage(context.getResources().getString(R.string.checkout_question, players.get(currentPlayerKey).getPlayerName(), players.get(currentPlayerKey).getDartsThrown() + dartNo + ""));
                    listener = (dialog, which) -> confirmCheckout(points, dartNo, doubleAttempts, dialog, which);
                }
                builder.setPositiveButton(R.string.confirm, listener);
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            } else {
                // Not a finish: the visit is recorded, and the turn passes to the next key,
                // wrapping to 1 after the last player.
                players.get(currentPlayerKey).addVisit(points, dartNo, doubleAttempts);
                if (currentPlayerKey < playerCount) currentPlayerKey++;
                else currentPlayerKey = 1;
                refreshPlayers(true);
                updateHeader();
            }
        }
    }

    /**
     * Records the visit and the checkout before advanceTurn, so the leg and match checks see the
     * finished leg.
     */
    private void confirmCheckout(int points, int dartNo, int doubleAttempts, DialogInterface dialog, int which) {
        players.get(currentPlayerKey).addVisit(points, dartNo, doubleAttempts);
        players.get(currentPlayerKey).recordCheckout(points);
        advanceTurn(currentPlayerKey);
    }

    private void confirmCheckoutWithDart(int[] poss, int doubleAttempts, int points, DialogInterface dialog, int which) {
        // Reads the checked position from the dialog's own list.
        int selectedDart = poss[((AlertDialog) dialog).getListView().getCheckedItemPosition()];
        // The double attempts are clamped into 1..chosen dart, so they never exceed the darts
        // actually used.
        if (doubleAttempts == 0) doubleAttempts = 1;
        if (doubleAttempts > selectedDart) doubleAttempts = selectedDart;
        players.get(currentPlayerKey).addVisit(points, selectedDart, doubleAttempts);
        players.get(currentPlayerKey).recordCheckout(points);
        advanceTurn(currentPlayerKey);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
        // radio selection only — intentionally empty
    }

    // --- Dialog helpers ---

    private static void cancelDialog(Dialog dialog, View view) {
        dialog.cancel();
    }

    private static void dismissClick(DialogInterface dialog, int id) {
        // OK just closes dialog
    }

    /**
     * Captures the table and shares it.
     */
    private void shareScreenshot(FrameLayout flShareLayout, View v) {
        Bitmap bitmap = captureBitmap(flShareLayout);
        shareBitmap(bitmap, playerCount);
    }

    private void shareBitmap(Bitmap bitmap, int playerCount) {
        ((AuthBaseActivity) activity).logMatchShare(playerCount, includeDoubleAttempts);
        // Image names carry a timestamp in seconds, with Locale.US so the digits do not depend on
        // the device language.
        Date now = new Date();
        String imageName = "dsbimage-" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);
        String shareTitle = context.getString(R.string.app_name);
        // Saves the bitmap into the shared MediaStore images collection; a null path means the
        // save failed and nothing is shared.
        String imagePath = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, imageName, null);
        if (imagePath == null) {
            ((AuthBaseActivity) activity).showMessage(context.getString(R.string.something_went_wrong));
            return;
        }
        Uri bmpUri = Uri.parse(imagePath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "");
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        // Opens a chooser rather than a fixed app.
        context.startActivity(Intent.createChooser(shareIntent, shareTitle));
    }

    private Bitmap captureBitmap(View v) {
        // Uses the view's current size, so it must already be laid out; Bitmap.createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /** Reapplies active/inactive highlights and starts the bot's turn when requested. */
    public void refreshPlayers(boolean advance) {
        // Only the current player gets the active display; all others are set to inactive colors.
        for (Map.Entry<Integer, Player> entry : players.entrySet()) {
            int playerNo = entry.getKey();
            Player player = entry.getValue();
            if (currentPlayerKey == playerNo) player.resetDisplay();
            else player.setInactiveColors();
        }
        if (activity instanceof MatchMulti) ((MatchMulti) activity).refreshScoreboard();
        Player currentPlayer = players.get(currentPlayerKey);
        // A bot turn starts only when advance is true, which keeps the bot from throwing after the
        // match has ended.
        if (currentPlayer.isBot && advance) showBotDialog(currentPlayer);
        if (activity instanceof MatchTabbed) ((MatchTabbed) activity).refreshNumpadState();
    }

    /**
     * Same as refreshPlayers(true); a bot whose turn it is starts throwing.
     */
    public void refresh() { refreshPlayers(true); }

    public boolean isCurrentPlayerBot() {
        return players.get(currentPlayerKey).isBot;
    }

    public boolean hasAnyHandicap() {
        for (Player p : players.values()) if (p.getHandicap() > 0) return true;
        return false;
    }

    public void undoThrow() {
        // Only the previous player's last visit can be undone. If it exists, the turn moves back
        // to that player, wrapping from 1 to playerCount.
        Player previousPlayer = getPreviousPlayer();
        if (previousPlayer.getVisits().size() > 0) {
            previousPlayer.undoLastVisit();
            if (currentPlayerKey > 1) currentPlayerKey--;
            else currentPlayerKey = playerCount;
        } else {
            Toast.makeText(context, activity.getResources().getString(R.string.undo_not_possible), Toast.LENGTH_LONG).show();
        }
        // Runs after success and after failure, so the label always matches the new previous
        // player.
        updateHeader();
    }

    public void updateHeader() {
        if (scoreLabel != null) {
            Player previous = getPreviousPlayer();
            int lastScore = previous.getLastVisitScore();
            // A last visit score of -1 marks no visit yet and clears the label.
            if (lastScore > -1) {
                scoreLabel.setText(previous.getPlayerName() + " " + activity.getResources().getString(R.string.threw) + " " + lastScore + " ");
            } else {
                scoreLabel.setText("");
            }
        }
    }

    public void setStatHighScore(int statHighScore) {
        for (Map.Entry<Integer, Player> entry : players.entrySet()) {
            Player player = entry.getValue();
            player.setStatHighScore(statHighScore);
        }
    }

    public void addPlayer(Player player) {
        // Keys follow on from the highest key, so in-order adds give 1..n. The turn code assumes
        // exactly that, so players should be added before play starts.
        if (players.size() == 0) players.put(1, player);
        else players.put(players.lastKey() + 1, player);
        playerCount = players.size();
    }

    public void saveMatch() {
        // Returns without doing anything if any of these four references is null; resultsRef is
        // not checked here.
        if (matchRefBase == null || playersRef == null || historyRef == null || statsRef == null) return;
        boolean inserted = false;
        // Only the first save is an insert. The inserted flag limits timeline entries to that
        // first save and is passed on to each player's result save.
        if (matchRef == null) {
            matchRef = matchRefBase.push();
            inserted = true;
        }
        matchRef.setValue(toFirebaseMap(matchKey));
        String matchId = matchRef.getKey();
        // An empty matchKey skips the saver's own history copy and timeline entry.
        if (!matchKey.equals("")) {
            if (playerHistoryRef == null) playerHistoryRef = historyRef.child(matchKey).child(matchId);
            playerHistoryRef.setValue(toSimpleMap(matchKey));
            if (inserted) ((AuthBaseActivity) activity).saveTimelineEntry("match_saved", matchKey, matchId, playerNames());
        }
        for (Player player : players.values()) {
            // Players with no key, or whose key is the saver's, get no separate history copy; the
            // saver's copy is written above.
            if (!player.getPlayerKey().equals("") && !player.getPlayerKey().equals(matchKey)) {
                historyRef.child(player.getPlayerKey()).child(matchId).setValue(toSimpleMap(matchKey));
                if (inserted) ((AuthBaseActivity) activity).saveTimelineEntry("match_saved", player.getPlayerKey(), matchId, playerNames());
            }
            // Every player's result, stats and match info are written on every save, not just the
            // first one.
            player.saveLastMatchStats(resultsRef, startTime, inserted);
            player.savePlayerStats(statsRef, getTotalLegs(), matchKey);
            player.saveMatchInfo(playersRef, matchId, playerNames(), startTime);
        }
    }

    public String getMatchId() {
        // Empty until the first saveMatch has pushed the match node.
        return matchRef == null ? "" : matchRef.getKey();
    }

    public int getCurrentPlayerKey() { return currentPlayerKey; }

    public void hideBotDialog() {
        // Unlike dismissBotDialog, this does not check whether the activity is finishing.
        if (botDialog != null && botDialog.isShowing()) botDialog.dismiss();
    }

    /**
     * Returns the live map, so callers' changes affect turn order and playerCount stays as set by
     * addPlayer.
     */
    public TreeMap<Integer, Player> getPlayers() { return players; }
}
