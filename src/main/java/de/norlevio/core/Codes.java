/*
 * Builds a fixed, ordered table of short input codes, each giving an effect kind, a value, a
 * display name, a Feature, a category and a flag, and finds codes inside text by longest match.
 * The static block fills the table once at class load through add, which rejects duplicates and
 * tracks the longest code length. match uses that length as its search window. Because the table
 * keeps insertion order, all and inCategory return codes in the order they are declared.
 */
package de.norlevio.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fester Codekatalog aller Eingabecodes mit Klartextnamen.
 */
public final class Codes {

    private Codes() {
    }

    /**
     * How CodeDef.value is read depends on the kind: a colour's RGB value for COLOR, a stage for
     * BOLD, and 0 otherwise.
     */
    public enum Kind {
        COLOR, RAINBOW, RAINBOW_REVERSE, ALTERNATING, RANDOM,
        BOLD, ITALIC, OBFUSCATED, UNDERLINE, STRIKETHROUGH, RESET
    }

    /**
     * Gruppierung der Codes.
     */
    public enum Category {
        COLORS("Farben"),
        EXTRA_COLORS("Zusatzfarben"),
        STYLES("Textstile"),
        RAINBOW("Regenbogen"),
        SPECIAL("Spezialeffekte"),
        RESET("Reset");

        private final String title;

        Category(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }
    }

    /**
     * Ein Eintrag im Codekatalog.
     *
     * @param value Bei {@link Kind#COLOR} der RGB-Wert, bei {@link Kind#BOLD}
     * die Stufe, sonst 0.
     */
    public record CodeDef(
            String code,
            Kind kind,
            int value,
            String name,
            Feature feature,
            Category category,
            boolean simulated) {
    }

    /**
     * These two fields are declared above the static block because static initializers run in text
     * order; declared below it, TABLE would still be null there and maxLen would be reset to 1
     * afterwards.
     */
    private static final Map<String, CodeDef> TABLE = new LinkedHashMap<>();
    private static int maxLen = 1;

    static {
        // Basisfarben
        color("r", 0xFF5555, "Rot", Category.COLORS);
        color("ge", 0xFFFF55, "Gelb", Category.COLORS);
        color("bl", 0x5555FF, "Blau", Category.COLORS);
        color("gr", 0x55FF55, "Grün", Category.COLORS);
        color("aq", 0x55FFFF, "Aqua", Category.COLORS);
        color("li", 0xAA00AA, "Lila", Category.COLORS);
        color("pi", 0xFF55FF, "Pink", Category.COLORS);
        color("go", 0xFFAA00, "Gold", Category.COLORS);
        color("w", 0xFFFFFF, "Weiß", Category.COLORS);
        color("sw", 0x000000, "Schwarz", Category.COLORS);
        color("dr", 0xAA0000, "Dunkelrot", Category.COLORS);
        color("db", 0x0000AA, "Dunkelblau", Category.COLORS);
        color("dg", 0x00AA00, "Dunkelgrün", Category.COLORS);
        color("hg", 0xAAAAAA, "Hellgrau", Category.COLORS);
        color("gg", 0x555555, "Dunkelgrau", Category.COLORS);
        color("da", 0x00AAAA, "Dunkelaqua", Category.COLORS);
        // Zusatzfarben
        color("or", 0xFF7F00, "Orange", Category.EXTRA_COLORS);
        color("br", 0x8B5A2B, "Braun", Category.EXTRA_COLORS);
        color("tu", 0x30D5C8, "Türkis", Category.EXTRA_COLORS);
        color("ne", 0x443A3B, "Netherite", Category.EXTRA_COLORS);
        color("qu", 0xE3D4D1, "Quarz", Category.EXTRA_COLORS);
        color("cu", 0xB4684D, "Kupfer", Category.EXTRA_COLORS);
        color("sm", 0x17DD62, "Smaragd", Category.EXTRA_COLORS);
        color("di", 0x4AEDD9, "Diamant", Category.EXTRA_COLORS);
        color("la", 0x345EC3, "Lapislazuli", Category.EXTRA_COLORS);
        color("am", 0x9A5CC6, "Amethyst", Category.EXTRA_COLORS);
        color("mi", 0x98FFB3, "Mint", Category.EXTRA_COLORS);
        color("ol", 0x808000, "Oliv", Category.EXTRA_COLORS);
        color("lv", 0xB57EDC, "Lavendel", Category.EXTRA_COLORS);
        color("ko", 0xFF6F61, "Koralle", Category.EXTRA_COLORS);
        color("bo", 0x722F37, "Bordeaux", Category.EXTRA_COLORS);
        // Regenbogen
        add("re", Kind.RAINBOW, 0, "Regenbogen", Feature.RAINBOW, Category.RAINBOW, false);
        add("rv", Kind.RAINBOW_REVERSE, 0, "Regenbogen rückwärts",
                Feature.RAINBOW_REVERSE, Category.RAINBOW, false);
        // Spezialeffekte
        add("wb", Kind.ALTERNATING, 0, "Wechselfarben", Feature.ALTERNATING, Category.SPECIAL, false);
        add("zu", Kind.RANDOM, 0, "Zufallsfarben", Feature.RANDOM, Category.SPECIAL, false);
        // Fett mit Stufen (fe1..fe5)
        for (int i = 1; i <= 5; i++) {
            add("fe" + i, Kind.BOLD, i, "Fett Stufe " + i, Feature.BOLD, Category.STYLES, true);
        }
        // Textstile
        add("ku", Kind.ITALIC, 0, "Kursiv", Feature.ITALIC, Category.STYLES, false);
        add("us", Kind.UNDERLINE, 0, "Unterstrichen", Feature.UNDERLINE, Category.STYLES, false);
        add("du", Kind.STRIKETHROUGH, 0, "Durchgestrichen", Feature.STRIKETHROUGH, Category.STYLES, false);
        // Spezialeffekte / Reset
        add("ob", Kind.OBFUSCATED, 0, "Zauberschrift", Feature.OBFUSCATED, Category.SPECIAL, false);
        // Reset is the only code without a Feature, so any code reading feature() must handle
        // null.
        add("rs", Kind.RESET, 0, "Reset", null, Category.RESET, false);
    }

    private static void add(String code, Kind kind, int value, String name,
            Feature f, Category c, boolean sim) {
        // A duplicate throws during class initialization, which surfaces as an
        // ExceptionInInitializerError on first use of Codes.
        if (TABLE.containsKey(code)) {
            throw new IllegalStateException("Doppelter Code: " + code);
        }
        TABLE.put(code, new CodeDef(code, kind, value, name, f, c, sim));
        maxLen = Math.max(maxLen, code.length());
    }

    private static void color(String code, int rgb, String name, Category c) {
        add(code, Kind.COLOR, rgb, name, Feature.COLOR, c, false);
    }

    /**
     * Sucht an Position {@code from} den längsten passenden Code.
     *
     * @return Definition des Codes oder {@code null}.
     */
    public static CodeDef match(CharSequence s, int from) {
        // Tries the longest candidate first and shortens it. For "rest" at 0, "res" misses and
        // "re" matches rainbow before "r" (red) is tried. If from is at or past the end, the loop
        // does not run and null is returned.
        int remaining = s.length() - from;
        for (int len = Math.min(maxLen, remaining); len >= 1; len--) {
            // Converts to String because the table keys are Strings and CharSequence has no
            // general equals.
            CodeDef d = TABLE.get(s.subSequence(from, from + len).toString());
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    public static CodeDef byCode(String code) {
        return TABLE.get(code);
    }

    public static Collection<CodeDef> all() {
        // Returns a read-only view of the live table values in declaration order.
        return Collections.unmodifiableCollection(TABLE.values());
    }

    public static List<CodeDef> inCategory(Category c) {
        List<CodeDef> out = new ArrayList<>();
        for (CodeDef d : TABLE.values()) {
            if (d.category() == c) {
                out.add(d);
            }
        }
        return out;
    }

    /**
     * Liefert für einen Farbcode den RGB-Wert, sonst {@code null}.
     */
    public static Integer rgbOf(String code) {
        CodeDef d = TABLE.get(code);
        // Returns null for unknown codes and for non-colour codes, so rgbOf("fe2") is null
        // although its value is 2.
        return d != null && d.kind() == Kind.COLOR ? d.value() : null;
    }
}
