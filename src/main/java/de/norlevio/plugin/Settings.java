/*
 * Reads config.yml once into fixed values. load builds shared parser options from the limit and
 * effect settings, per-source segment limits, several feature switches and a default on/off state
 * for every module. Numbers are clamped into fixed ranges, an unknown bold mode falls back to
 * graded with a warning, and a colour list with fewer than two valid codes falls back to the
 * parser default. parserOptions hands out the shared options with only the segment limit swapped
 * for the given source.
 */
package de.norlevio.plugin;

import de.norlevio.core.Codes;
import de.norlevio.core.Module;
import de.norlevio.core.Palettes;
import de.norlevio.core.ParserOptions;
import de.norlevio.core.ParserOptions.BoldMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/** Typisierte Sicht auf {@code config.yml}. */
public final class Settings {

    /**
     * These are the shared parser options, built with the default segment limit; parserOptions
     * replaces that limit on every call.
     */
    private final ParserOptions base;
    /**
     * These are the segment limits per source, each clamped to 1..5000 when loaded.
     */
    private final int segBook, segItem, segSign, segChat, segCommand;
    private final boolean itemDefaultItalic, warnUnknown, chatHelpTrigger, claimEnabled;
    private final Map<Module, Boolean> moduleDefaults;

    private Settings(ParserOptions base, int segBook, int segItem, int segSign, int segChat,
                     int segCommand, boolean itemDefaultItalic, boolean warnUnknown,
                     boolean chatHelpTrigger, boolean claimEnabled,
                     Map<Module, Boolean> moduleDefaults) {
        this.base = base;
        this.segBook = segBook;
        this.segItem = segItem;
        this.segSign = segSign;
        this.segChat = segChat;
        this.segCommand = segCommand;
        this.itemDefaultItalic = itemDefaultItalic;
        this.warnUnknown = warnUnknown;
        this.chatHelpTrigger = chatHelpTrigger;
        this.claimEnabled = claimEnabled;
        this.moduleDefaults = moduleDefaults;
    }

    /** Lädt die {@link FileConfiguration} mit harten Obergrenzen und Fallbacks. */
    public static Settings load(FileConfiguration cfg, Logger log) {
        ParserOptions d = ParserOptions.defaults();

        // For example, a configured 100000 becomes 32000 and 5 becomes 16; a missing key takes the
        // parser default before clamping.
        int maxInput = clamp(cfg.getInt("limits.max-input-length", d.maxInputLength()), 16, 32000);

        BoldMode bold = BoldMode.GRADED;
        String boldRaw = cfg.getString("effects.bold-mode", "graded");
        // The match ignores case, so "NATIVE" selects native; any value other than native or
        // graded logs a warning and keeps graded.
        if ("native".equalsIgnoreCase(boldRaw)) bold = BoldMode.NATIVE;
        else if (!"graded".equalsIgnoreCase(boldRaw)) {
            log.warning("config.yml: effects.bold-mode '" + boldRaw + "' unbekannt -> graded");
        }

        int[] rainbow;
        String pal = cfg.getString("effects.rainbow-palette", "smooth");
        // Any palette name other than vanilla, unknown ones included, silently selects the smooth
        // rainbow, using the configured step count (default 12), which is not clamped here.
        if ("vanilla".equalsIgnoreCase(pal)) rainbow = Palettes.vanillaRainbow();
        else rainbow = Palettes.smoothRainbow(cfg.getInt("effects.rainbow-smooth-steps", 12));

        int[] alt = colorList(cfg.getStringList("effects.alternating"), d.alternatingPalette(),
                "effects.alternating", log);
        int[] rnd = colorList(cfg.getStringList("effects.random-palette"), d.randomPalette(),
                "effects.random-palette", log);

        long salt = cfg.getLong("effects.random-seed-salt", 0L);

        ParserOptions base = new ParserOptions(maxInput, d.maxSegments(), bold, rainbow, alt, rnd, salt);

        // The EnumMap gets exactly one entry per Module; a missing config key falls back to that
        // module's own default.
        Map<Module, Boolean> defaults = new EnumMap<>(Module.class);
        for (Module m : Module.values()) {
            defaults.put(m, cfg.getBoolean("modules." + m.key(), m.defaultEnabled()));
        }

        return new Settings(
                base,
                clamp(cfg.getInt("limits.max-segments.book", 400), 1, 5000),
                clamp(cfg.getInt("limits.max-segments.item", 120), 1, 5000),
                clamp(cfg.getInt("limits.max-segments.sign", 60), 1, 5000),
                clamp(cfg.getInt("limits.max-segments.chat", 250), 1, 5000),
                clamp(cfg.getInt("limits.max-segments.command", 250), 1, 5000),
                cfg.getBoolean("items.default-italic", false),
                cfg.getBoolean("notify.unknown-codes", true),
                cfg.getBoolean("help.chat-trigger", true),
                cfg.getBoolean("claim.enabled", true),
                defaults);
    }

    private static int[] colorList(List<String> codes, int[] fallback, String path, Logger log) {
        List<Integer> out = new ArrayList<>();
        for (String c : codes) {
            // Each entry is trimmed, lower-cased with the root locale and stripped of every '@',
            // so " @Red " is looked up as "red".
            Integer rgb = Codes.rgbOf(c.trim().toLowerCase(Locale.ROOT).replace("@", ""));
            if (rgb == null) {
                log.warning("config.yml: " + path + ": '" + c + "' ist kein Farbcode -> ignoriert");
                continue;
            }
            out.add(rgb);
        }
        // A list needs at least two valid colours; a list that is empty, missing, all invalid or
        // has only one valid entry returns the fallback array.
        if (out.size() < 2) return fallback;
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    /**
     * Clamps v into lo..hi inclusive, for example clamp(0, 1, 5000) gives 1; this assumes lo <=
     * hi.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Optionen für eine bestimmte Quelle (nur das Segment-Limit unterscheidet sich). */
    public ParserOptions parserOptions(Module source) {
        // A null source and any module not listed below get the command limit; ANVIL and
        // ITEM_NAMES share the item limit (default 120).
        int seg = segCommand;
        if (source != null) {
            seg = switch (source) {
                case BOOKS -> segBook;
                case ANVIL, ITEM_NAMES -> segItem;
                case SIGNS -> segSign;
                case CHAT -> segChat;
                default -> segCommand;
            };
        }
        return base.withMaxSegments(seg);
    }

    public int maxInputLength() {
        return base.maxInputLength();
    }

    public boolean itemDefaultItalic() {
        return itemDefaultItalic;
    }

    public boolean warnUnknown() {
        return warnUnknown;
    }

    public boolean chatHelpTrigger() {
        return chatHelpTrigger;
    }

    public boolean claimEnabled() {
        return claimEnabled;
    }

    public Map<Module, Boolean> moduleDefaults() {
        return moduleDefaults;
    }

    public BoldMode boldMode() {
        return base.boldMode();
    }
}
