package app.cricket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.dorravia.dartsscoreboard.R;
import com.dorravia.dartsscoreboard.activity.CricketActivity;

import app.scoreboard.AuthBaseActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Players are keyed 1..n in the order added. closedNumbers maps each target (lowestNumber to 20,
 * plus 25 with bull) to whether every player has 3 or more marks on it. It is empty until
 * resetRound runs, and lookups on it unbox.
 */
public class CricketGame {
    private final Activity activity;
    private int currentPlayer;
    private final int delayMillis;
    private final boolean includeBull;
    private final int lowestNumber;
    private int playerCount;
    // player who starts the next round
    private int rotationIndex;
    private final HashMap closedNumbers = new HashMap();
    private final TreeMap players = new TreeMap();
    private final Handler handler = new Handler();

    public CricketGame(Activity activity, int i, boolean z, int i2) {
        this.activity = activity;
        this.lowestNumber = i;
        this.includeBull = z;
        this.currentPlayer = 1;
        this.rotationIndex = 1;
        // Auto-throw delay: an argument of 2 gives (2+1)*500 = 1500 ms.
        this.delayMillis = (i2 + 1) * 500;
    }

    /**
     * Prefers the highest number open on the board that this player still needs, as a triple; bull
     * is aimed as a double, its highest. Otherwise it picks a triple on a number only others still
     * need, which scores. With everything closed it picks a single 1.
     */
    private DartThrow chooseThrow(PlayerScore playerScore) {
        // first number still open for others that this player has already closed
        int fallback = 0;
        for (int i = 20; i >= this.lowestNumber; i--) {
            if (!((Boolean) this.closedNumbers.get(i)).booleanValue()) {
                if (playerScore.isNumberOpen(i)) {
                    return new DartThrow(3, i);
                }
                if (fallback == 0) {
                    fallback = i;
                }
            }
        }
        if (this.includeBull && !((Boolean) this.closedNumbers.get(25)).booleanValue()) {
            if (playerScore.isNumberOpen(25)) {
                return new DartThrow(2, 25);
            }
            if (fallback == 0) {
                fallback = 25;
            }
        }
        return fallback > 0 ? new DartThrow(3, fallback) : new DartThrow(1, 1);
    }

    private void tryCheckout(int i) {
        PlayerScore playerScore = (PlayerScore) this.players.get(i);
        boolean z = true;
        // Checkout is offered only when this player has closed every number and no other player
        // has a higher score. A tie still qualifies.
        if (playerScore.isAllNumbersClosed()) {
            int score = playerScore.getScore();
            for (Map.Entry entry : (Set<Map.Entry>) this.players.entrySet()) {
                if (((Integer) entry.getKey()).intValue() != i && ((PlayerScore) entry.getValue()).getScore() > score) {
                    z = false;
                }
            }
            if (z) {
                askCheckout(i);
                return;
            }
        }
        ((CricketActivity) this.activity).setTurnState(true);
    }

    private void nextRound(int i) {
        ((PlayerScore) this.players.get(i)).incrementTurnCount();
        int i2 = this.rotationIndex;
        // The starting player rotates each round, wrapping from playerCount back to 1.
        this.rotationIndex = i2 < this.playerCount ? i2 + 1 : 1;
        this.currentPlayer = this.rotationIndex;
        resetRound();
    }

    private void scheduleAutoThrow(PlayerScore playerScore) {
        this.handler.postDelayed(() -> autoThrow(playerScore), this.delayMillis);
    }

    private void autoThrow(PlayerScore playerScore) {
        DartThrow chooseThrow = chooseThrow(playerScore);
        // The chosen target only steers the helper; the simulated result is what gets recorded.
        app.darts.match.DartThrow simulatedThrow = playerScore.getCheckoutSuggestion(chooseThrow.getValue(), chooseThrow.getMarks());
        // A simulated miss (multiplier 0) is recorded as a miss, not as a number without marks.
        recordThrow(new DartThrow(simulatedThrow.getMultiplier(), simulatedThrow.getMultiplier() == 0 ? 0 : simulatedThrow.getScore()));
    }

    private void onCheckoutConfirmed(int i, DialogInterface dialogInterface, int i2) {
        nextRound(i);
    }

    private void onCheckoutCancelled(DialogInterface dialogInterface, int i) {
        // Declining checkout takes back the dart that triggered the offer.
        undoLastThrow();
    }

    // Drops a bot dart still waiting, so none is thrown after the screen is gone.
    public void onStart() {
        this.handler.removeCallbacksAndMessages(null);
    }

    private void refreshHighlights() {
        for (Map.Entry entry : (Set<Map.Entry>) this.players.entrySet()) {
            PlayerScore playerScore = (PlayerScore) entry.getValue();
            if (((Integer) entry.getKey()).intValue() == this.currentPlayer) {
                playerScore.resumeTurn();
            } else {
                playerScore.deactivate();
            }
        }
    }

    private void askCheckout(final int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Not cancelable, so the player must either confirm or take the dart back.
        builder.setCancelable(false);
        builder.setTitle(this.activity.getResources().getString(R.string.checkout_question_title, ((PlayerScore) this.players.get(Integer.valueOf(i))).getName())).setPositiveButton(R.string.confirm, (dialogInterface, i2) -> onCheckoutConfirmed(i, dialogInterface, i2));
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i2) -> onCheckoutCancelled(dialogInterface, i2));
        builder.show();
    }

    /**
     * Every player ends their turn, which clears their marks, before the current player starts a
     * fresh turn. Only the current player gets the active marker.
     */
    private void resetRound() {
        for (int i = 20; i >= this.lowestNumber; i--) {
            this.closedNumbers.put(Integer.valueOf(i), false);
        }
        if (this.includeBull) {
            this.closedNumbers.put(25, false);
        }
        for (Map.Entry entry : (Set<Map.Entry>) this.players.entrySet()) {
            PlayerScore playerScore = (PlayerScore) entry.getValue();
            if (((Integer) entry.getKey()).intValue() == this.currentPlayer) {
                playerScore.endTurn(true);
                playerScore.startTurn();
            } else {
                playerScore.endTurn(false);
                playerScore.deactivate();
            }
        }
        ((CricketActivity) this.activity).setTurnState(true);
    }

    public void addPlayer(PlayerScore playerScore) {
        TreeMap treeMap;
        Integer valueOf;
        if (this.players.size() == 0) {
            treeMap = this.players;
            valueOf = 1;
        } else {
            treeMap = this.players;
            // Keys continue from the highest one: the first player is 1, and each later player
            // gets the last key plus 1.
            valueOf = Integer.valueOf(((Integer) treeMap.lastKey()).intValue() + 1);
        }
        treeMap.put(valueOf, playerScore);
        this.playerCount = this.players.size();
    }

    public void recordThrow(DartThrow dartThrow) {
        // Numbers outside the board or already closed by everyone are recorded as a miss.
        if (!this.closedNumbers.containsKey(Integer.valueOf(dartThrow.getValue())) || !isOpen(dartThrow.getValue())) {
            dartThrow.setValue(0);
        }
        int i = this.currentPlayer;
        PlayerScore playerScore = (PlayerScore) this.players.get(i);
        // Must be read before PlayerScore.recordThrow, which wraps currentThrow from 3 back to 1.
        boolean z = playerScore.getCurrentThrow() == 3;
        playerScore.recordThrow(dartThrow, allOthersClosed(dartThrow.getValue()));
        if (z) {
            playerScore.deactivate();
            int i2 = this.currentPlayer;
            // After the third dart the turn passes on, wrapping to player 1.
            this.currentPlayer = i2 < this.playerCount ? i2 + 1 : 1;
            ((PlayerScore) this.players.get(this.currentPlayer)).startTurn();
        }
        updateClosedNumbers();
        // Checkout is checked for the thrower, not for the player who now holds the turn.
        tryCheckout(i);
    }

    public void updateClosedNumbers() {
        // Only existing keys are rewritten, so changing values while iterating the HashMap is
        // allowed. With no players, every number counts as closed.
        for (Map.Entry entry : (Set<Map.Entry>) this.closedNumbers.entrySet()) {
            boolean z = true;
            for (PlayerScore playerScore : (Collection<PlayerScore>) this.players.values()) {
                if (playerScore.getMarks(((Integer) entry.getKey()).intValue()) < 3) {
                    z = false;
                }
            }
            this.closedNumbers.put((Integer) entry.getKey(), Boolean.valueOf(z));
        }
    }

    public TreeMap getPlayers() {
        return this.players;
    }

    public void autoThrowIfReady() {
        PlayerScore playerScore = (PlayerScore) this.players.get(this.currentPlayer);
        if (playerScore.isHelperEnabled()) {
            scheduleAutoThrow(playerScore);
        }
    }

    public boolean isCurrentPlayerDone() {
        // Reports whether the current player's darts come from the helper.
        return ((PlayerScore) this.players.get(this.currentPlayer)).isHelperEnabled();
    }

    public boolean allOthersClosed(int i) {
        // 0 is a miss, never a closed number. With one player, any other value returns true.
        if (i == 0) {
            return false;
        }
        boolean z = true;
        for (Map.Entry entry : (Set<Map.Entry>) this.players.entrySet()) {
            if (((Integer) entry.getKey()).intValue() != this.currentPlayer) {
                if (((PlayerScore) entry.getValue()).getMarks(i) < 3) {
                    z = false;
                }
            }
        }
        return z;
    }

    public boolean isOpen(int i) {
        // A number with no entry counts as open.
        return this.closedNumbers.get(Integer.valueOf(i)) == null || !((Boolean) this.closedNumbers.get(Integer.valueOf(i))).booleanValue();
    }

    public void restart() {
        resetRound();
    }

    public void undoLastThrow() {
        int playerIndex = this.currentPlayer;
        // The dart to take back is the one before currentThrow.
        int throwNumber = ((PlayerScore) this.players.get(playerIndex)).getCurrentThrow() - 1;
        boolean z = throwNumber == 0;
        // nothing thrown in this turn yet: undo the previous player's last dart
        if (z) {
            // Player 1 wraps back to the last player.
            if (this.currentPlayer > 1) {
                playerIndex--;
            } else {
                playerIndex = this.playerCount;
            }
            throwNumber = 3;
        }
        try {
            PlayerScore playerScore = (PlayerScore) this.players.get(playerIndex);
            if (playerScore.hasThrows()) {
                // With one player, the empty turn started after the third dart is dropped first,
                // so the undo reaches the previous turn.
                if (this.playerCount == 1 && throwNumber == 3) {
                    playerScore.removeLastTurn();
                }
                playerScore.undoThrow(throwNumber);
                // With several players, the current player's fresh empty turn is discarded and the
                // turn goes back to the previous player at the third dart.
                if (this.playerCount != 1 && z) {
                    ((PlayerScore) this.players.get(this.currentPlayer)).removeLastTurn();
                    this.currentPlayer = playerIndex;
                    refreshHighlights();
                }
            } else {
                Activity activity = this.activity;
                ((AuthBaseActivity) activity).showMessage(activity.getResources().getString(R.string.undo_not_possible));
            }
        } catch (Exception unused) {
            ((AuthBaseActivity) this.activity).showMessage("Error: " + this.currentPlayer + " | " + throwNumber);
        }
        // Closed numbers are recomputed even when nothing was undone.
        updateClosedNumbers();
        ((CricketActivity) this.activity).setTurnState(false);
    }
}
