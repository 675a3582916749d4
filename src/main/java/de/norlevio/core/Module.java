/*
 * Lists every toggleable feature of the formatter. Each constant holds a storage-style key, a
 * permission node, a kind, a default state, a display title and two German messages. FormatGate
 * checks a module in two steps: it returns disabledMessage when ModuleState has the module
 * switched off, and deniedMessage when the actor lacks the permission. ModuleState builds its
 * starting set from defaultEnabled, and byKey maps text back to a constant.
 */
package de.norlevio.core;

/**
 * Die Formatierungs-Module. Jedes bezieht sich auf genau eine Funktion und ist
 * auf dem Server einzeln ein-/ausschaltbar (siehe {@link ModuleState}).
 */
public enum Module {
    /**
     * SOURCE modules stand for the text fields that carry codes. When passed as the source, they
     * are checked before any effect.
     */
    BOOKS    ("books",    "format.books",   Kind.SOURCE, true,
              "Bücher", "Die Buch-Formatierung ist auf diesem Server deaktiviert.",
              "Du darfst Bücher nicht formatieren."),
    ANVIL    ("anvil",    "format.anvil",   Kind.SOURCE, true,
              "Amboss", "Die Amboss-Formatierung ist auf diesem Server deaktiviert.",
              "Du darfst am Amboss keine Formatierungen verwenden."),
    ITEM_NAMES("itemNames","format.items",  Kind.SOURCE, true,
              "Itemnamen", "Die Itemnamen-Formatierung ist auf diesem Server deaktiviert.",
              "Du darfst Itemnamen nicht formatieren."),
    SIGNS    ("signs",    "format.signs",   Kind.SOURCE, true,
              "Schilder", "Die Schild-Formatierung ist auf diesem Server deaktiviert.",
              "Du darfst Schilder nicht formatieren."),
    /**
     * The only constant whose default is off, so chat formatting stays blocked until it is
     * switched on.
     */
    CHAT     ("chat",     "format.chat",    Kind.SOURCE, false,
              "Chat", "Die Chat-Formatierung ist auf diesem Server deaktiviert.",
              "Du darfst den Chat nicht formatieren."),
    /**
     * EFFECT modules are checked through the module that each requested Feature maps to.
     */
    COLORS   ("colors",   "format.colors",  Kind.EFFECT, true,
              "Farben", "Farbcodes sind auf diesem Server deaktiviert.",
              "Du darfst keine Farben verwenden."),
    HEX_COLORS("hexColors","format.hex",    Kind.EFFECT, true,
              "HEX-Farben", "HEX-Farben sind auf diesem Server deaktiviert.",
              "Du darfst keine HEX-Farben verwenden."),
    RAINBOW  ("rainbow",  "format.rainbow", Kind.EFFECT, true,
              "Regenbogen", "Regenbogentext ist auf diesem Server deaktiviert.",
              "Du darfst Regenbogentext nicht verwenden."),
    REVERSE_RAINBOW("reverseRainbow","format.rainbow.reverse", Kind.EFFECT, true,
              "Regenbogen rückwärts", "Umgekehrter Regenbogentext ist auf diesem Server deaktiviert.",
              "Du darfst umgekehrten Regenbogentext nicht verwenden."),
    RANDOM_COLORS("randomColors","format.random", Kind.EFFECT, true,
              "Zufallsfarben", "Zufallsfarben sind auf diesem Server deaktiviert.",
              "Du darfst Zufallsfarben nicht verwenden."),
    ALTERNATING_COLORS("alternatingColors","format.alternating", Kind.EFFECT, true,
              "Wechselfarben", "Wechselfarben sind auf diesem Server deaktiviert.",
              "Du darfst Wechselfarben nicht verwenden."),
    BOLD        ("bold",     "format.bold",  Kind.EFFECT, true,
              "Fett", "Fettschrift ist auf diesem Server deaktiviert.",
              "Du darfst Fettschrift nicht verwenden."),
    ITALIC      ("italic",   "format.italic",Kind.EFFECT, true,
              "Kursiv", "Kursivschrift ist auf diesem Server deaktiviert.",
              "Du darfst Kursivschrift nicht verwenden."),
    OBFUSCATED  ("obfuscated","format.obfuscated", Kind.EFFECT, true,
              "Zauberschrift", "Zauberschrift ist auf diesem Server deaktiviert.",
              "Du darfst Zauberschrift nicht verwenden."),
    UNDERLINE   ("underline", "format.underline", Kind.EFFECT, true,
              "Unterstrichen", "Unterstreichen ist auf diesem Server deaktiviert.",
              "Du darfst Unterstreichen nicht verwenden."),
    STRIKETHROUGH("strikethrough","format.strikethrough", Kind.EFFECT, true,
              "Durchgestrichen", "Durchstreichen ist auf diesem Server deaktiviert.",
              "Du darfst Durchstreichen nicht verwenden."),
    /**
     * The only UTILITY module. Its permission lives under command.* rather than format.*.
     */
    HELP        ("help",     "command.help",   Kind.UTILITY, true,
              "Hilfe", "Die Hilfe ist auf diesem Server deaktiviert.",
              "Du darfst die Hilfe nicht verwenden.");

    /** Quelle = Textfelder; Effekt = Formattoken; Hilfsmittel = Hilfe. */
    public enum Kind { SOURCE, EFFECT, UTILITY }

    /**
     * Compared without regard to case in byKey, so keys should stay unique regardless of case.
     */
    private final String key;
    /**
     * Each value here is also a key in Permissions.NODES, so wildcards like format.* cover it.
     */
    private final String permission;
    private final Kind kind;
    /**
     * Read by ModuleState for its defaults and for modules missing from a loaded state.
     */
    private final boolean defaultEnabled;
    private final String title;
    private final String disabledMessage, deniedMessage;

    Module(String key, String permission, Kind kind, boolean defaultEnabled,
           String title, String disabledMessage, String deniedMessage) {
        this.key = key; this.permission = permission; this.kind = kind;
        this.defaultEnabled = defaultEnabled; this.title = title;
        this.disabledMessage = disabledMessage; this.deniedMessage = deniedMessage;
    }

    public String  key()             { return key; }
    public String  permission()      { return permission; }
    public Kind    kind()            { return kind; }
    public boolean defaultEnabled()  { return defaultEnabled; }
    public String  title()           { return title; }
    public String  disabledMessage() { return disabledMessage; }
    public String  deniedMessage()   { return deniedMessage; }

    /**
     * Linear, case-insensitive scan. For example, "ITEMNAMES" finds ITEM_NAMES. A null key or no
     * match returns null instead of throwing.
     */
    public static Module byKey(String key) {
        if (key == null) return null;
        for (Module m : values()) if (m.key.equalsIgnoreCase(key)) return m;
        return null;
    }
}
