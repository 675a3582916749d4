package de.norlevio.core;

/**
 * Entscheidung eines Spieler-Overrides: erlauben, verbieten oder von Rolle und
 * Standardrechten erben.
 */
public enum Decision {
    ALLOW,
    DENY,
    INHERIT;

    /** Sucht eine Entscheidung anhand ihres Namens (Groß-/Kleinschreibung egal). */
    public static Decision parse(String s) {
        if (s == null) {
            return null;
        }
        // Surrounding blanks are ignored. An unknown name gives null instead of throwing, and so
        // does null.
        String t = s.trim();
        for (Decision d : values()) {
            if (d.name().equalsIgnoreCase(t)) {
                return d;
            }
        }
        return null;
    }
}
