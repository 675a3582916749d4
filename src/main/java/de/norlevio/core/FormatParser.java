/*
 * Turns text containing @-codes into styled segments in a single left-to-right pass. parse
 * replaces a null input or context with an empty string, rejects input over the length limit, and
 * gives the real work to a new Run, which holds all mutable style state; the parser itself keeps
 * only its options. Run applies codes to its style fields and passes literal text to emitRun,
 * which splits it into clusters. Each cluster gets a Snap of the current style and joins the last
 * segment when that Snap is equal. Random colors are seeded from hashes of the input, the context
 * and the salt, so the same text in the same context always gets the same colors.
 */
package de.norlevio.core;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;

/**
 * Wandelt Text mit @-Codes in Segmente. Unterstützt Effekt-Codes (Farben,
 * Wechselfarben, Zufallsfarben, Regenbogen …) sowie wörtliche Eingaben: {@code @@}
 * = ein echtes {@code @}, {@code @_} = ein leerer Trenner ohne Ausgabe.
 * <p>Ein linearer Durchlauf baut zusammenhängende Segmente, begrenzt durch
 * {@link ParserOptions#maxInputLength()} und {@link ParserOptions#maxSegments()}.
 */
public final class FormatParser {

    private final ParserOptions opt;

    public FormatParser(ParserOptions opt) { this.opt = opt; }

    public ParseResult parse(String input, String context) {
        String in = input == null ? "" : input;
        // The limit is counted in UTF-16 chars. The tooLong result has no segments and uses the
        // raw input as its plain text.
        if (in.length() > opt.maxInputLength()) return ParseResult.tooLong(in);
        return new Run(in, context == null ? "" : context).execute();
    }

    /**
     * NONE gives a null color. FIXED repeats one color. The other modes pick a new palette color
     * for each visible cluster.
     */
    private enum ColorMode { NONE, FIXED, RAINBOW, RAINBOW_REVERSE, ALTERNATING, RANDOM }

    /** Unveränderlicher Stil-Schnappschuss. */
    private record Snap(Integer rgb, boolean bold, boolean italic, boolean obf, boolean under, boolean strike) {}

    /**
     * A segment being built: text keeps growing while the following clusters have an equal Snap.
     */
    private static final class MutableSeg {
        final Snap snap; final StringBuilder text;
        MutableSeg(Snap snap, String first) { this.snap = snap; this.text = new StringBuilder(first); }
    }

    /**
     * A non-static inner class so it can read opt. One Run serves exactly one parse call.
     */
    private final class Run {
        private final String in;
        private final long seed;
        private final List<MutableSeg> segs = new ArrayList<>();
        private final StringBuilder plain = new StringBuilder();
        private final Set<Feature> features = EnumSet.noneOf(Feature.class);
        private final Set<String> unknown = new LinkedHashSet<>();
        /**
         * changed is set by every interpreted code, escape or valid HEX color. degraded stays true
         * once the segment limit is reached.
         */
        private boolean changed, degraded;

        // Stil-Zustand
        private ColorMode mode = ColorMode.NONE;
        /**
         * Read only in FIXED mode.
         */
        private int fixedRgb;
        /**
         * 0 means not bold. Higher levels feed the graded-bold test in emitCluster.
         */
        private int boldLevel;
        private boolean italic, obf, under, strike;
        /**
         * effectCounter restarts at each effect code and indexes the palette. visibleIndex counts
         * every non-whitespace cluster of the whole text and is never reset, not even by a reset
         * code.
         */
        private int effectCounter, visibleIndex;
        /**
         * Last effect color handed out. It is cleared by every color or reset code, so the first
         * cluster after such a code never inherits an older color.
         */
        private Integer lastRgb;
        /**
         * Style of the previous cluster, from which whitespace takes its bold state.
         */
        private Snap lastSnap;
        /**
         * Created anew for each random-color code, so it is never null while mode is RANDOM.
         */
        private SplittableRandom rng;
        private int randomScopes;

        Run(String in, String context) {
            this.in = in;
            // The context hash is rotated before the XOR. Without it, an input equal to its
            // context would give fnv(in) ^ fnv(in) = 0 and lose both hashes.
            this.seed = fnv(in) ^ Long.rotateLeft(fnv(context), 17) ^ opt.seedSalt();
        }

        ParseResult execute() {
            final int n = in.length();
            int i = 0;
            while (i < n) {
                char c = in.charAt(i);
                if (c != '@') {
                    // Fast path: everything up to the next @, or up to the end, goes out as one
                    // literal run.
                    int j = in.indexOf('@', i); if (j < 0) j = n;
                    emitRun(in.substring(i, j)); i = j; continue;
                }
                // A lone trailing @ is printed as is and does not set changed.
                if (i + 1 >= n) { emitRun("@"); i++; continue; }
                char d = in.charAt(i + 1);
                if (d == '@') { emitRun("@"); changed = true; i += 2; continue; }        // wörtliches @
                if (d == '_') { changed = true; i += 2; continue; }                       // leerer Trenner
                // For example, "@#ff8800x" sets FIXED 0xFF8800 and consumes eight chars, so
                // parsing goes on at 'x'. If the digits are invalid, only the @ is printed, and
                // the '#' comes through as text on the next loop turn.
                if (d == '#') {                                                           // HEX-Farbe
                    Integer rgb = parseHex6(i + 2);
                    if (rgb != null) {
                        mode = ColorMode.FIXED; fixedRgb = rgb; lastRgb = null;
                        features.add(Feature.HEX); changed = true; i += 8; continue;
                    }
                    emitRun("@"); i++; continue;
                }
                // A code from the Codes table starting right after the @. The skip covers the @
                // plus the code's own length.
                Codes.CodeDef def = Codes.match(in, i + 1);
                if (def != null) {
                    apply(def); changed = true; i += 1 + def.code().length(); continue;
                }
                // Only feedback: up to 12 lowercase letters are recorded once each, in the order
                // first seen. For example, "@xyz" records "@xyz", while @ and "xyz" are still
                // printed literally and changed stays false.
                if (d >= 'a' && d <= 'z') {                                               // unbekannter @kc-artiger Code
                    int j = i + 1; while (j < n && j - (i + 1) < 12 && in.charAt(j) >= 'a' && in.charAt(j) <= 'z') j++;
                    unknown.add("@" + in.substring(i + 1, j));
                }
                emitRun("@"); i++;                                                         // unbekannter Code: wörtlich
            }
            return build();
        }

        private ParseResult build() {
            // Each MutableSeg becomes one immutable Segment with the same order and style.
            List<Segment> out = new ArrayList<>(segs.size());
            for (MutableSeg s : segs) {
                Snap a = s.snap;
                out.add(new Segment(s.text.toString(), a.rgb(), a.bold(), a.italic(), a.obf(), a.under(), a.strike()));
            }
            return new ParseResult(in, List.copyOf(out), plain.toString(), features,
                    List.copyOf(unknown), changed, degraded, false);
        }

        // ---- Codierung ----

        /** Liest 6 Hex-Ziffern ab {@code from}, sonst {@code null} (dann wird {@code @} wörtlich gesetzt). */
        private Integer parseHex6(int from) {
            // Needs six chars after "@#". A shorter tail means no color.
            if (from + 6 > in.length()) return null;
            int v = 0;
            for (int k = 0; k < 6; k++) {
                int digit = Character.digit(in.charAt(from + k), 16);
                // Character.digit also accepts non-ASCII digits. Rejecting every char above 'f'
                // keeps only 0-9, A-F and a-f.
                if (digit < 0 || in.charAt(from + k) > 'f') return null; // nur ASCII-Hexziffern
                // For example, "ff8800" builds up digit by digit to 0xFF8800.
                v = (v << 4) | digit;
            }
            return v;
        }

        private void apply(Codes.CodeDef d) {
            // The feature is recorded even for codes, such as reset, that undo earlier styles.
            if (d.feature() != null) features.add(d.feature());
            switch (d.kind()) {
                case COLOR -> { mode = ColorMode.FIXED; fixedRgb = d.value(); lastRgb = null; }
                case RAINBOW -> startEffect(ColorMode.RAINBOW);
                case RAINBOW_REVERSE -> startEffect(ColorMode.RAINBOW_REVERSE);
                case ALTERNATING -> startEffect(ColorMode.ALTERNATING);
                case RANDOM -> { startEffect(ColorMode.RANDOM);
                                 // Each random-color code in the same text raises the scope
                                 // counter, so each one starts a different sequence that can still
                                 // be reproduced.
                                 rng = new SplittableRandom(seed ^ (0x9E3779B97F4A7C15L * (++randomScopes))); }
                case BOLD -> boldLevel = d.value();
                case ITALIC -> italic = true;
                case OBFUSCATED -> obf = true;
                case UNDERLINE -> under = true;
                case STRIKETHROUGH -> strike = true;
                case RESET -> { mode = ColorMode.NONE; boldLevel = 0; italic = false;
                                obf = false; under = false; strike = false; lastRgb = null; }
                default -> { }
            }
        }

        /**
         * Restarts the palette at index 0 and drops the inherited color.
         */
        private void startEffect(ColorMode m) { mode = m; effectCounter = 0; lastRgb = null; }

        // ---- Ausgabe ----

        private void emitRun(String text) {
            // Works on clusters instead of chars, so an emoji with modifiers or joiners never gets
            // split between two colors or segments.
            int k = 0;
            while (k < text.length()) {
                int e = clusterEnd(text, k);
                emitCluster(text.substring(k, e));
                k = e;
            }
        }

        private void emitCluster(String cluster) {
            // plain collects every printed cluster, including the @ that comes from "@@" and from
            // unknown codes.
            plain.append(cluster);
            int cp = cluster.codePointAt(0);
            // isSpaceChar also catches spaces such as U+00A0 that isWhitespace does not count.
            boolean ws = Character.isWhitespace(cp) || Character.isSpaceChar(cp);

            Integer rgb = colorFor(ws);
            boolean bold;
            // Whitespace does not move visibleIndex and copies the previous bold state, so graded
            // bold adds no extra segment for spaces. At the very start it is bold only in NATIVE
            // mode.
            if (ws) {
                // Leerzeichen übernehmen den Fett-Zustand des vorigen Zeichens
                bold = boldLevel > 0 && (lastSnap == null
                        ? opt.boldMode() == ParserOptions.BoldMode.NATIVE : lastSnap.bold());
            } else {
                // In graded mode, visible clusters whose index mod 5 is below the level are bold.
                // For example, level 2 bolds clusters 0, 1, 5, 6 and so on, and level 5 bolds all
                // of them.
                bold = boldLevel > 0 && (opt.boldMode() == ParserOptions.BoldMode.NATIVE
                        || (visibleIndex % 5) < boldLevel);
                visibleIndex++;
            }
            // Record equality compares all six fields, which is what makes the merge test below
            // work.
            Snap snap = new Snap(rgb, bold, italic, obf, under, strike);
            lastSnap = snap;

            if (!segs.isEmpty()) {
                MutableSeg last = segs.get(segs.size() - 1);
                // Once degraded, every later cluster goes into the last segment and takes its
                // style, whatever the current codes say.
                if (degraded || last.snap.equals(snap)) { last.text.append(cluster); return; }
                // Checked only when a new segment would be needed. With 400 as the limit, the
                // 401st distinct style switches to degraded.
                if (segs.size() >= opt.maxSegments()) {
                    degraded = true;
                    last.text.append(cluster);
                    return;
                }
            }
            // Reached for the first cluster or for a style change below the limit.
            segs.add(new MutableSeg(snap, cluster));
        }

        private Integer colorFor(boolean whitespace) {
            switch (mode) {
                case NONE: return null;
                case FIXED: return fixedRgb;
                default: {
                    // A space in effect mode does not move the counter. In rainbow mode "a b"
                    // gives a palette[0], the space palette[0] and b palette[1]. Right after an
                    // effect code, lastRgb is null, so the space is not colored.
                    if (whitespace) return lastRgb; // Leerzeichen erben – verhindert Mikro-Segmente
                    int idx = effectCounter++;
                    Integer c;
                    switch (mode) {
                        case RAINBOW -> { int[] p = opt.rainbowPalette(); c = p[idx % p.length]; }
                        // Reads the palette from the end. Index 0 gets the last entry.
                        case RAINBOW_REVERSE -> { int[] p = opt.rainbowPalette(); c = p[p.length - 1 - (idx % p.length)]; }
                        case ALTERNATING -> { int[] p = opt.alternatingPalette(); c = p[idx % p.length]; }
                        default -> { // RANDOM – niemals gleich dem vorherigen Zeichen
                            int[] p = opt.randomPalette();
                            int pick = p[rng.nextInt(p.length)];
                            // If the draw repeats the previous color, it moves to the next palette
                            // entry, wrapping around at the end. For example, with eight colors,
                            // drawing index 1 again gives index 2.
                            if (p.length > 1 && lastRgb != null && pick == lastRgb) {
                                pick = p[(indexOf(p, pick) + 1) % p.length];
                            }
                            c = pick;
                        }
                    }
                    lastRgb = c;
                    return c;
                }
            }
        }
    }

    /**
     * Returns the first position of v, or 0 if v is absent. At its call site, v always comes from
     * the array.
     */
    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return 0;
    }

    /**
     * 64-bit FNV-1a over UTF-16 code units. It is used only for seeding, not for lookup.
     */
    private static long fnv(String s) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < s.length(); i++) { h ^= s.charAt(i); h *= 0x100000001b3L; }
        return h;
    }

    /** Ende des Zeichen-Clusters ab {@code i}: Surrogatpaar + ZWJ-Ketten + Flaggen + Variations-/Modifier-Selektoren. */
    static int clusterEnd(String s, int i) {
        // Returns the exclusive end of the cluster. For example, a thumbs-up followed by a
        // skin-tone modifier is two surrogate pairs, so a cluster starting at 0 ends at 4.
        int len = s.length();
        int cp = s.codePointAt(i);
        int j = i + Character.charCount(cp);
        // Regionale-Indikator-Paare (Flaggen)
        if (cp >= 0x1F1E6 && cp <= 0x1F1FF && j < len) {
            // At most two regional indicators are joined. A third one starts the next cluster.
            int nx = s.codePointAt(j);
            if (nx >= 0x1F1E6 && nx <= 0x1F1FF) j += Character.charCount(nx);
        }
        while (j < len) {
            int nx = s.codePointAt(j);
            if (nx == 0x200D) { // ZWJ klebt an das nächste Emoji
                j++;
                // Takes whichever code point follows the joiner. A joiner at the very end is
                // simply included.
                if (j < len) j += Character.charCount(s.codePointAt(j));
                continue;
            }
            // Any number of extenders may follow in a row.
            if (isExtender(nx)) { j += Character.charCount(nx); continue; }
            break;
        }
        return j;
    }

    private static boolean isExtender(int cp) {
        if (cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3) return true; // VS16/VS15/Tastenkappe
        if (cp >= 0x1F3FB && cp <= 0x1F3FF) return true;                // Hautton-Modifier
        if (cp >= 0xE0020 && cp <= 0xE007F) return true;                // Tag-Zeichen (Unterregions-Flaggen)
        // Marks are found by Unicode category, so "e" followed by U+0301 stays one cluster.
        int t = Character.getType(cp);
        return t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK
            || t == Character.COMBINING_SPACING_MARK;
    }
}
