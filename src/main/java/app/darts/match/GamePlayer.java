/*
 * Carries one player's setup from the new game screen as read-only values: display name, profile
 * uid, dart bot id and handicap. Each is set once in the constructor and read back through a
 * getter, with no checks on the values.
 */
package app.darts.match;

/**
 * A player as set up on the new game screen. Immutable once built.
 * uid "" means not linked to a profile, botId -1 means no dart bot, handicap 0 means none.
 */
public class GamePlayer {
    private final String name;
    private final String uid;
    private final long botId;
    private final int handicap;

    public GamePlayer(String name, String uid, long botId, int handicap) {
        this.name = name;
        this.uid = uid;
        this.botId = botId;
        this.handicap = handicap;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public long getBotId() {
        return botId;
    }

    public int getHandicap() {
        return handicap;
    }
}
