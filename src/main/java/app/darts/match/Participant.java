/*
 * Immutable contact entry with key, name, email and two blocking flags; equality uses name and key
 * only, and its text form is the name.
 */
package app.darts.match;

import java.util.Objects;

public class Participant {
    private final String key;
    private final String name;
    private final String email;
    private final boolean blockedMe;
    private final boolean blocked;

    public Participant(String key, String name, String email, boolean blockedMe, boolean blocked) {
        this.key = key;
        this.name = name;
        this.email = email;
        this.blockedMe = blockedMe;
        this.blocked = blocked;
    }

    public String getEmail() {
        return email;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean hasBlockedMe() {
        return blockedMe;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Equal when name and key match. E-mail and flags are ignored. Throws if the other
     * participant's name is null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Participant) {
            Participant participant = (Participant) obj;
            // A null key on the other participant also throws once the names match, while nulls on
            // this side just compare unequal.
            if (participant.getName().equals(name) && participant.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal participants share a hash code;
        // Objects.hash accepts nulls here.
        return Objects.hash(name, key);
    }

    @Override
    public String toString() {
        return name;
    }
}
