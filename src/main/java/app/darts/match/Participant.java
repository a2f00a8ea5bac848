package app.darts.match;

import java.util.Objects;

/**
 * Immutable once built.
 */
public class Participant {
    private final String key;
    private final String name;
    private final String label;
    private final boolean active;
    private final boolean finished;

    public Participant(String key, String name, String label, boolean active, boolean finished) {
        this.key = key;
        this.name = name;
        this.label = label;
        this.active = active;
        this.finished = finished;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Equal when name and key match. Label and flags are ignored. Throws if the other
     * participant's name is null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Participant) {
            Participant participant = (Participant) obj;
            if (participant.getName().equals(name) && participant.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, key);
    }

    /**
     * Only the name, so participants sharing a name print the same.
     */
    @Override
    public String toString() {
        return name;
    }
}
