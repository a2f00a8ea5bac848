/*
 * Runs a cricket match. Players sit in a TreeMap keyed 1 to n, and closedNumbers tracks the
 * numbers every player has closed. Each dart goes to the thrower's PlayerScore, and the turn
 * passes on after the third dart. restart must run once players are added, since it seeds
 * closedNumbers and every player's marks, which chooseThrow and recordThrow read. Bot darts are
 * posted through a Handler, and a checkout dialog either starts the next leg or undoes the
 * finishing dart.
 */
package app.cricket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.dorravia.dartsscoreboard.R;
import com.dorravia.dartsscoreboard.activity.CricketActivity;

import app.scoreboard.AuthBaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CricketGame {
    /**
     * Must be both a CricketActivity and an AuthBaseActivity, since it is cast to each.
     */
    private final Activity activity;
    private int currentPlayer;
    private final int delayMillis;
    private final boolean includeBull;
    private final int lowestNumber;
    private int playerCount;
    // player who starts the next round
    private int rotationIndex;
    /**
     * resetRound fills it with 20 down to lowestNumber, plus 25 with bull; true means every player
     * has 3 or more marks there.
     */
    private final HashMap<Integer, Boolean> closedNumbers = new HashMap<>();
    private final TreeMap<Integer, PlayerScore> players = new TreeMap<>();
    private final Handler handler = new Handler();

    public CricketGame(Activity activity, int lowestNumber, boolean includeBull, int botSpeed) {
        this.activity = activity;
        this.lowestNumber = lowestNumber;
        this.includeBull = includeBull;
        this.currentPlayer = 1;
        this.rotationIndex = 1;
        // Auto-throw delay: a bot speed of 2 gives (2+1)*500 = 1500 ms.
        this.delayMillis = (botSpeed + 1) * 500;
    }

    /**
     * Scans 20 down to lowestNumber for the first number not closed by all that this player still
     * has open, and aims a triple at it. If none is found it tries a double bull, then the
     * fallback, then a single 1 when nothing is live. Example: 20 closed by all, 19 closed only by
     * this player and 18 open gives T18.
     */
    private DartThrow chooseThrow(PlayerScore playerScore) {
        // first number still open for others that this player has already closed
        int fallback = 0;
        for (int i = 20; i >= this.lowestNumber; i--) {
            if (!this.closedNumbers.get(i)) {
                if (playerScore.isNumberOpen(i)) {
                    return new DartThrow(3, i);
                }
                if (fallback == 0) {
                    fallback = i;
                }
            }
        }
        if (this.includeBull && !this.closedNumbers.get(25)) {
            if (playerScore.isNumberOpen(25)) {
                return new DartThrow(2, 25);
            }
            if (fallback == 0) {
                fallback = 25;
            }
        }
        return fallback > 0 ? new DartThrow(3, fallback) : new DartThrow(1, 1);
    }

    /**
     * Only a strictly higher score blocks, so ties count as leading: 45 against 45 asks, 45
     * against 50 does not. While the dialog is open, setTurnState waits until a button runs.
     */
    private void tryCheckout(int playerNumber) {
        PlayerScore playerScore = this.players.get(playerNumber);
        boolean leading = true;
        if (playerScore.isAllNumbersClosed()) {
            int score = playerScore.getScore();
            for (Map.Entry<Integer, PlayerScore> entry : this.players.entrySet()) {
                if (entry.getKey() != playerNumber && entry.getValue().getScore() > score) {
                    leading = false;
                }
            }
            if (leading) {
                askCheckout(playerNumber);
                return;
            }
        }
        ((CricketActivity) this.activity).setTurnState(true);
    }

    /**
     * Adds one to the winner's counter and hands the next leg to the player after the previous
     * starter, wrapping: with 3 players, starter 3 is followed by 1.
     */
    private void nextRound(int playerNumber) {
        this.players.get(playerNumber).incrementTurnCount();
        this.rotationIndex = this.rotationIndex < this.playerCount ? this.rotationIndex + 1 : 1;
        this.currentPlayer = this.rotationIndex;
        resetRound();
    }

    private void scheduleAutoThrow(PlayerScore playerScore) {
        this.handler.postDelayed(() -> autoThrow(playerScore), this.delayMillis);
    }

    /**
     * The bot's dart goes through recordThrow like a tapped one, so misses, capping and checkout
     * apply alike.
     */
    private void autoThrow(PlayerScore playerScore) {
        DartThrow target = chooseThrow(playerScore);
        // The chosen target only steers the bot; the simulated result is what gets recorded.
        app.darts.match.DartThrow simulatedThrow = playerScore.simulateThrow(target.getValue(), target.getMarks());
        // A simulated miss (multiplier 0) is recorded as a miss, not as a number without marks.
        recordThrow(new DartThrow(simulatedThrow.getMultiplier(), simulatedThrow.getMultiplier() == 0 ? 0 : simulatedThrow.getScore()));
    }

    private void onCheckoutConfirmed(int playerNumber, DialogInterface dialog, int which) {
        nextRound(playerNumber);
    }

    /**
     * Declining takes back the finishing dart, stepping back a player if that dart ended a turn.
     */
    private void onCheckoutCancelled(DialogInterface dialog, int which) {
        undoLastThrow();
    }

    // Drops a bot dart still waiting, so none is thrown after the screen is gone.
    public void cancelAutoThrow() {
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * After undo moves play back, that player resumes at dart 3 of the kept turn while the rest
     * show idle.
     */
    private void refreshHighlights() {
        for (Map.Entry<Integer, PlayerScore> entry : this.players.entrySet()) {
            PlayerScore playerScore = entry.getValue();
            if (entry.getKey() == this.currentPlayer) {
                playerScore.resumeTurn();
            } else {
                playerScore.deactivate();
            }
        }
    }

    /**
     * Not cancelable, so back or an outside tap cannot dismiss it, and one of the two handlers
     * always runs.
     */
    private void askCheckout(final int playerNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setCancelable(false);
        builder.setTitle(this.activity.getResources().getString(R.string.checkout_question_title, this.players.get(playerNumber).getName())).setPositiveButton(R.string.confirm, (dialog, which) -> onCheckoutConfirmed(playerNumber, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCheckoutCancelled(dialog, which));
        builder.show();
    }

    /**
     * endTurn must precede startTurn because it clears the round's turns; the other order would
     * drop the fresh Turn that recordThrow writes into.
     */
    private void resetRound() {
        for (int i = 20; i >= this.lowestNumber; i--) {
            this.closedNumbers.put(i, false);
        }
        if (this.includeBull) {
            this.closedNumbers.put(25, false);
        }
        for (Map.Entry<Integer, PlayerScore> entry : this.players.entrySet()) {
            PlayerScore playerScore = entry.getValue();
            if (entry.getKey() == this.currentPlayer) {
                playerScore.endTurn(true);
                playerScore.startTurn();
            } else {
                playerScore.endTurn(false);
                playerScore.deactivate();
            }
        }
        ((CricketActivity) this.activity).setTurnState(true);
    }

    /**
     * Keys grow by one from 1, giving the contiguous 1 to playerCount that every wrap-around here
     * relies on.
     */
    public void addPlayer(PlayerScore playerScore) {
        int key;
        if (this.players.size() == 0) {
            key = 1;
        } else {
            key = this.players.lastKey() + 1;
        }
        this.players.put(key, playerScore);
        this.playerCount = this.players.size();
    }

    public void recordThrow(DartThrow dartThrow) {
        // A dart on a number not in play, or closed by all, becomes a miss by setting the caller's
        // object to 0.
        if (!this.closedNumbers.containsKey(dartThrow.getValue()) || !isOpen(dartThrow.getValue())) {
            dartThrow.setValue(0);
        }
        int thrower = this.currentPlayer;
        PlayerScore playerScore = this.players.get(thrower);
        // Read before recording, since PlayerScore.recordThrow moves the slot from 3 back to 1.
        boolean lastDart = playerScore.getCurrentThrow() == 3;
        // Evaluated while currentPlayer is still the thrower, so it checks everyone else.
        playerScore.recordThrow(dartThrow, allOthersClosed(dartThrow.getValue()));
        if (lastDart) {
            playerScore.deactivate();
            this.currentPlayer = this.currentPlayer < this.playerCount ? this.currentPlayer + 1 : 1;
            this.players.get(this.currentPlayer).startTurn();
        }
        updateClosedNumbers();
        // Tested for the thrower even after the turn moved on; if that dart was the third, a
        // cancel finds the next player's empty turn and undo steps back over it.
        tryCheckout(thrower);
    }

    /**
     * Recomputes every flag from all players' marks, so it also holds after an undo. Putting to
     * existing keys while iterating is not a structural change. With no players, every number
     * reads as closed.
     */
    public void updateClosedNumbers() {
        for (Map.Entry<Integer, Boolean> entry : this.closedNumbers.entrySet()) {
            boolean closed = true;
            for (PlayerScore playerScore : this.players.values()) {
                if (playerScore.getMarks(entry.getKey()) < 3) {
                    closed = false;
                }
            }
            this.closedNumbers.put(entry.getKey(), closed);
        }
    }

    public TreeMap<Integer, PlayerScore> getPlayers() {
        return this.players;
    }

    public void autoThrowIfReady() {
        PlayerScore playerScore = this.players.get(this.currentPlayer);
        if (playerScore.isBot()) {
            scheduleAutoThrow(playerScore);
        }
    }

    public boolean isCurrentPlayerBot() {
        return this.players.get(this.currentPlayer).isBot();
    }

    /**
     * A miss never counts; with one player there is no one else, so any nonzero number gives true.
     */
    public boolean allOthersClosed(int number) {
        if (number == 0) {
            return false;
        }
        boolean closed = true;
        for (Map.Entry<Integer, PlayerScore> entry : this.players.entrySet()) {
            if (entry.getKey() != this.currentPlayer) {
                if (entry.getValue().getMarks(number) < 3) {
                    closed = false;
                }
            }
        }
        return closed;
    }

    public boolean isOpen(int number) {
        return this.closedNumbers.get(number) == null || !this.closedNumbers.get(number);
    }

    public void restart() {
        resetRound();
    }

    /**
     * throwNumber is the slot last filled in the current turn and becomes 3 only on the turn-empty
     * path.
     */
    public void undoLastThrow() {
        int playerIndex = this.currentPlayer;
        int throwNumber = this.players.get(playerIndex).getCurrentThrow() - 1;
        boolean turnEmpty = throwNumber == 0;
        // nothing thrown in this turn yet: undo the previous player's last dart
        if (turnEmpty) {
            if (this.currentPlayer > 1) {
                playerIndex--;
            } else {
                playerIndex = this.playerCount;
            }
            throwNumber = 3;
        }
        try {
            PlayerScore playerScore = this.players.get(playerIndex);
            // When nothing has been thrown yet in the leg, the previous player has no darts, so
            // the message shows instead.
            if (playerScore.hasThrows()) {
                // With one player the key stays the same, so the empty turn opened after the third
                // dart is removed first, leaving the finished turn whose slot 3 is undone.
                if (this.playerCount == 1 && throwNumber == 3) {
                    playerScore.removeLastTurn();
                }
                playerScore.undoThrow(throwNumber);
                // With several players, the next player's empty turn is dropped and play returns
                // to the previous player.
                if (this.playerCount != 1 && turnEmpty) {
                    this.players.get(this.currentPlayer).removeLastTurn();
                    this.currentPlayer = playerIndex;
                    refreshHighlights();
                }
            } else {
                ((AuthBaseActivity) this.activity).showMessage(this.activity.getResources().getString(R.string.undo_not_possible));
            }
        } catch (Exception unused) {
            ((AuthBaseActivity) this.activity).showMessage("Error: " + this.currentPlayer + " | " + throwNumber);
        }
        updateClosedNumbers();
        ((CricketActivity) this.activity).setTurnState(false);
    }
}
