/*
 * Defines four access roles ranked 0 to 3. Each role has a lowercase lookup key and a display
 * title, and parse turns user text back into a role.
 */
package de.norlevio.core;

import java.util.Locale;

/**
 * Zugriffs-Rollen, abgestuft nach Rang.
 */
public enum Role {

    PLAYER(0, "player", "Player"),
    MODERATOR(1, "moderator", "Moderator"),
    ADMIN(2, "admin", "Admin"),
    OWNER(3, "owner", "Owner");

    private final int rank;
    private final String key;
    private final String title;

    Role(int rank, String key, String title) {
        this.rank = rank;
        this.key = key;
        this.title = title;
    }

    public int rank() {
        return rank;
    }

    /** Maschinenlesbarer Schlüssel. */
    public String key() {
        return key;
    }

    /** Anzeigename. */
    public String title() {
        return title;
    }

    /** Sucht eine Rolle anhand ihres Schlüssels (Groß-/Kleinschreibung egal). */
    public static Role parse(String s) {
        if (s == null) {
            return null;
        }
        // Trimming and lowercasing with the root locale lets " Admin " match the key "admin". Any
        // text that matches no key returns null, the same as null input.
        String t = s.trim().toLowerCase(Locale.ROOT);
        for (Role r : values()) {
            if (r.key.equals(t)) {
                return r;
            }
        }
        return null;
    }
}
