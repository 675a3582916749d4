/*
 * Static catalog of permission strings with German help texts, short aliases and three group
 * wildcards. normalize turns user input into a full node, an allowed wildcard or the "*" wildcard.
 * matches and specificity let a caller decide which of several grants applies, and expand and
 * completions supply the lists for help and menus. GROUP_WILDCARDS is declared last, so it is
 * still null while the static block runs; the block does not use it, and every method runs only
 * after the class has finished loading.
 */
package de.norlevio.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Der Rechte-Katalog: jedes Recht ist ein String mit deutscher Beschreibung
 * für Hilfe und Auswahl-Menüs, dazu Kurz-Aliase und Gruppen-Wildcards.
 */
public final class Permissions {

    /**
     * Only static members, so no instances.
     */
    private Permissions() {}

    /** Wildcard: gibt alles. */
    public static final String ALL = "*";

    /** Deutsche Beschreibung je Rechtsknoten. */
    public static final Map<String, String> NODES = new LinkedHashMap<>();
    /** Kurz-Aliase → vollständiger Rechtsknoten. */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps this insertion order for expand and completions.
        NODES.put("format.books",           "Bücher formatieren");
        NODES.put("format.anvil",           "Am Amboss formatieren");
        NODES.put("format.items",           "Itemnamen per Befehl formatieren");
        NODES.put("format.signs",           "Schilder formatieren");
        NODES.put("format.chat",            "Im Chat formatieren");
        NODES.put("format.colors",          "Farben (@r, @ge, ...)");
        NODES.put("format.hex",             "HEX-Farben (@#RRGGBB)");
        NODES.put("format.rainbow",         "Regenbogen (@re)");
        NODES.put("format.rainbow.reverse", "Regenbogen rückwärts (@rv)");
        NODES.put("format.random",          "Zufallsfarben (@zu)");
        NODES.put("format.alternating",     "Wechselfarben (@wb)");
        NODES.put("format.bold",            "Fett (@fe1-@fe5)");
        NODES.put("format.italic",          "Kursiv (@ku)");
        NODES.put("format.obfuscated",      "Zauberschrift (@ob)");
        NODES.put("format.underline",       "Unterstrichen (@us)");
        NODES.put("format.strikethrough",   "Durchgestrichen (@du)");
        NODES.put("command.help",           "Befehl /fmt help + @h");
        NODES.put("command.colors",         "Befehl /fmt colors");
        NODES.put("command.format",         "Befehle /fmt preview, name, unname");
        NODES.put("command.config",         "Befehl /fmt cfg (Module) + Menü");
        NODES.put("command.roles",          "Befehl /fmt role");
        NODES.put("command.permissions",    "Befehl /fmt perm");
        NODES.put("admin.config",      "Module ein-/ausschalten, Konfiguration laden");
        NODES.put("admin.roles",       "Rollen vergeben");
        NODES.put("admin.permissions", "Rechte vergeben/entziehen");
        NODES.put("admin.moderate",    "Spieler-Infos einsehen");

        // Keys must be lowercase, because normalize lowercases its input before the lookup.
        ALIASES.put("book", "format.books");
        ALIASES.put("anv",  "format.anvil");
        ALIASES.put("item", "format.items");
        ALIASES.put("sign", "format.signs");
        ALIASES.put("chat", "format.chat");
        ALIASES.put("col",  "format.colors");
        ALIASES.put("hex",  "format.hex");
        ALIASES.put("rain", "format.rainbow");
        ALIASES.put("rrain","format.rainbow.reverse");
        ALIASES.put("random","format.random");
        ALIASES.put("alternate","format.alternating");
        ALIASES.put("bold", "format.bold");
        ALIASES.put("italic","format.italic");
        ALIASES.put("obf",  "format.obfuscated");
        ALIASES.put("help", "command.help");
        // Maps to a wildcard, not to a single node.
        ALIASES.put("cmd",  "command.*");
        ALIASES.put("cfg",  "admin.config");
        ALIASES.put("role", "admin.roles");
        ALIASES.put("perm", "admin.permissions");
        ALIASES.put("mod",  "admin.moderate");
    }

    /** Schlüssel (kleingeschrieben), Vollname, Alias oder Wildcard → Vollname; sonst {@code null}. */
    public static String normalize(String input) {
        if (input == null) return null;
        // ROOT locale keeps 'I' from becoming a dotless i under a Turkish default locale.
        String s = input.trim().toLowerCase(Locale.ROOT);
        // Input that is empty after trimming, or longer than 64 chars, is rejected.
        if (s.isEmpty() || s.length() > 64) return null;
        if (s.equals(ALL)) return ALL;
        // Aliases are checked before full names. For example, " RAIN " becomes "format.rainbow".
        String alias = ALIASES.get(s);
        if (alias != null) return alias;
        if (NODES.containsKey(s)) return s;
        // Only the three listed group wildcards pass. Something like "format.bold.*" gives null.
        if (GROUP_WILDCARDS.contains(s)) return s;
        return null;
    }

    public static boolean matches(String pattern, String node) {
        if (pattern.equals(ALL)) return true;
        // Removing only the '*' keeps the dot. So "format.*" matches "format.rainbow.reverse" but
        // matches neither "format" nor "formatting".
        if (pattern.endsWith(".*")) return node.startsWith(pattern.substring(0, pattern.length() - 1));
        return pattern.equals(node);
    }

    /** Höher = spezifischer: feste Rechte gewinnen gegen Wildcards ({@code format.* -format.bold}). */
    public static int specificity(String pattern) {
        if (pattern.equals(ALL)) return 0;
        // The prefix length without the '*' makes narrower groups win. For example, "format.*"
        // scores 7 and "*" scores 0.
        if (pattern.endsWith(".*")) return pattern.length() - 1;
        // An exact node scores 10000, above any wildcard shorter than that.
        return 10000;
    }

    /** Alle bekannten Rechtsknoten, die das Muster abdeckt. */
    public static List<String> expand(String pattern) {
        List<String> out = new ArrayList<>();
        // Covers only catalog nodes. "*" gives all 26, and an unknown exact node gives an empty
        // list.
        for (String n : NODES.keySet()) if (matches(pattern, n)) out.add(n);
        return out;
    }

    /** Vorschläge für die Auswahl-Menüs (Endknoten + Gruppen-Wildcards + Vollzugriff + Aliase). */
    public static List<String> completions() {
        // Order: nodes, then group wildcards, then "*", then aliases.
        List<String> out = new ArrayList<>(NODES.keySet());
        out.addAll(GROUP_WILDCARDS);
        out.add(ALL);
        out.addAll(ALIASES.keySet());
        return out;
    }

    /**
     * Read-only view, so the alias table cannot be changed from outside.
     */
    public static Map<String, String> aliases() { return Collections.unmodifiableMap(ALIASES); }

    /** Gruppen-Wildcards ({@code name.*}). */
    private static final List<String> GROUP_WILDCARDS = List.of("format.*", "command.*", "admin.*");
}
