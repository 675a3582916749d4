/*
 * Turns a parsed result into a single Adventure text component. Each segment becomes a child text
 * component that carries its own colour and decorations, and the children are appended to a root
 * in segment order. The root can pin italic off, so children inherit non-italic text unless a
 * segment sets italic itself.
 */
package de.norlevio.plugin;

import de.norlevio.core.ParseResult;
import de.norlevio.core.Segment;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

/** Wandelt ein {@link ParseResult} in eine Adventure-Komponente um. */
public final class Renderer {

    private Renderer() {}

    /**
     * @param forceNonItalic {@code true}, um den Text ausdrücklich nicht kursiv zu setzen,
     *                       sofern ein Segment nichts anderes verlangt.
     */
    public static Component render(ParseResult result, boolean forceNonItalic) {
        TextComponent.Builder root = Component.text();
        if (forceNonItalic) {
            root.decoration(TextDecoration.ITALIC, false);
        }
        for (Segment s : result.segments()) {
            Style.Builder st = Style.style();
            if (s.rgb() != null) {
                // If the RGB value exactly matches a named colour, the named colour is used;
                // otherwise a plain hex colour is built from the same value.
                TextColor named = NamedTextColor.namedColor(s.rgb());
                st.color(named != null ? named : TextColor.color(s.rgb()));
            }
            // Decorations are only ever set to true, never false, so an unset one falls back to
            // the root, which matters for italic when forceNonItalic is on.
            if (s.bold()) st.decoration(TextDecoration.BOLD, true);
            if (s.italic()) st.decoration(TextDecoration.ITALIC, true);
            if (s.obfuscated()) st.decoration(TextDecoration.OBFUSCATED, true);
            if (s.underlined()) st.decoration(TextDecoration.UNDERLINED, true);
            if (s.strikethrough()) st.decoration(TextDecoration.STRIKETHROUGH, true);
            root.append(Component.text(s.text(), st.build()));
        }
        return root.build();
    }
}
