package de.norlevio.plugin;

import de.norlevio.core.FormatGate;
import de.norlevio.core.FormatParser;
import de.norlevio.core.Module;
import de.norlevio.core.ParseResult;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * The formatting pipeline shared by all listeners and commands: parse,
 * check permissions and modules, render.
 */
public final class FormatService {

    public enum Status {
        /** No formatting codes detected: use the original text unchanged. */
        UNCHANGED,
        /** Formatted successfully. */
        FORMATTED,
        /** Text too long, or the actor lacks permission or a module is off. */
        DENIED
    }

    /** Result of {@link #format}. */
    public record Outcome(Status status, Component component, ParseResult parse, String message) {
    }

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final FormatPlugin plugin;

    public FormatService(final FormatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Plain text of a component; empty for {@code null}. */
    public static String plain(final Component component) {
        return component == null ? "" : PLAIN.serialize(component);
    }

    /**
     * Formats raw text for a context on behalf of {@code actor}.
     *
     * @param actor       the player, or {@code null} for the console
     * @param raw         raw input
     * @param source      the module of the triggering context
     * @param contextName context label passed to the parser
     * @param itemLike    whether the target may render non-italic by default
     */
    public Outcome format(final UUID actor, final String raw, final Module source,
                          final String contextName, final boolean itemLike) {
        final Settings settings = this.plugin.settings();
        final ParseResult pr = new FormatParser(settings.parserOptions(source)).parse(raw, contextName);
        // Length is checked before anything else, so text that is too long is denied even when it
        // holds no codes.
        if (pr.tooLong()) {
            return new Outcome(Status.DENIED, null, pr,
                    "Der Text ist zu lang (maximal " + settings.maxInputLength()
                            + " Zeichen). Er bleibt unverändert.");
        }
        // Text without codes returns before the permission check, so plain text is never denied
        // for missing rights.
        if (!pr.changed()) {
            return new Outcome(Status.UNCHANGED, null, pr, null);
        }
        final FormatGate.Verdict v = this.plugin.gate().check(actor, source, pr.features());
        if (!v.allowed()) {
            return new Outcome(Status.DENIED, null, pr, v.message());
        }
        // Item-like targets render non-italic only when the config turns off the default italic;
        // for other targets the flag is ignored.
        final boolean nonItalic = itemLike && !settings.itemDefaultItalic();
        return new Outcome(Status.FORMATTED, Renderer.render(pr, nonItalic), pr, null);
    }
}
