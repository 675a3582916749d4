/*
 * Static builders for chat lines that start with a gold prefix and are colored by severity, plus
 * two shared message strings; the class cannot be instantiated.
 */
package de.norlevio.plugin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** Chat message builder for the plugin's prefix and severity colors. */
public final class Msg {

    private Msg() {
    }

    private static final Component PREFIX = Component.text("[Format] ", NamedTextColor.GOLD);

    public static final String NO_PERMISSION = "Dazu hast du keine Berechtigung.";

    public static final String INTERNAL_ERROR =
            "Es ist ein interner Fehler aufgetreten. Bitte informiere einen Administrator.";

    public static Component ok(final String s) {
        return PREFIX.append(Component.text(s, NamedTextColor.GREEN));
    }

    public static Component err(final String s) {
        return PREFIX.append(Component.text(s, NamedTextColor.RED));
    }

    public static Component info(final String s) {
        return PREFIX.append(Component.text(s, NamedTextColor.GRAY));
    }

    /** Unprefixed, colored line. */
    public static Component plain(final String s, final NamedTextColor color) {
        // Unlike ok, err and info, this line carries no prefix.
        return Component.text(s, color);
    }

    /** Error about unknown {@code @}-codes; the text stays unchanged. */
    public static Component unknownCodes(final List<String> codes) {
        final String joined = String.join(", ", codes);
        // One code gives the singular wording and any other count the plural, so an empty list
        // gives the plural with nothing after it.
        return err((codes.size() == 1 ? "Unbekannter Formatcode: " : "Unbekannte Formatcodes: ") + joined
                + "  (Der Text bleibt unverändert. Tipp: @h zeigt alle Codes, @@ ergibt ein echtes @.)");
    }
}
