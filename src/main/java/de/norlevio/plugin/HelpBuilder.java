/*
 * Builds the help text and the color table as lists of Adventure components. A sender's view is
 * decided per module: the console (null actor) and owners see every section, while others see a
 * module's entries only when the gate's module check allows it. Each code sample is produced by
 * parsing it with the help parser options and rendering it, so it shows the real effect. Modules
 * that are visible but switched off carry a marker. The command list follows the access permission
 * nodes.
 */
package de.norlevio.plugin;

import de.norlevio.core.Codes;
import de.norlevio.core.FormatParser;
import de.norlevio.core.Module;
import de.norlevio.core.ParseResult;
import de.norlevio.core.ParserOptions;
import de.norlevio.core.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Builds the help documents and the color table from {@link Codes} and the
 * parser pipeline. Entries the actor lacks access to are omitted; disabled
 * modules are marked. Sample text is filtered through the permission check,
 * except for owners and the console.
 */
public final class HelpBuilder {

    /**
     * Parsed afresh on each build; each example is shown only when the viewer passes the gate for
     * the features it uses.
     */
    private static final List<String> EXAMPLES = List.of(
            "@r@fe3Hallo",
            "@reRegenbogen @rsNormal",
            "@pi@kuPink und kursiv",
            "@obGeheim @rsGelesen",
            "test@@example.com");

    private final FormatPlugin plugin;

    public HelpBuilder(final FormatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the help anew on every call, so it reflects the current switches and settings.
     */
    public void send(final CommandSender sender) {
        for (final Component c : this.build(sender)) {
            sender.sendMessage(c);
        }
    }

    /**
     * Sends the color table only. The console receives the full table.
     */
    public void sendColors(final CommandSender sender) {
        final UUID viewer = actor(sender);
        final List<Component> out = new ArrayList<>();
        out.add(title("Farben"));
        // When COLORS is not visible, the reply is the module's disabled message, whether the
        // cause is the switch or missing access.
        if (!this.visible(viewer, Module.COLORS)) {
            out.add(Msg.err(Module.COLORS.disabledMessage()));
        } else {
            this.addColorSection(out, viewer);
        }
        for (final Component c : out) {
            sender.sendMessage(c);
        }
    }

    private static UUID actor(final CommandSender s) {
        // Any sender that is not a player, such as the console or a command block, maps to null,
        // which fullDoc treats as full access.
        return s instanceof Player p ? p.getUniqueId() : null;
    }

    private boolean fullDoc(final UUID a) {
        // The console (null) and owners receive the complete documentation, whatever the gate
        // says.
        return a == null || this.plugin.access().roleOf(a) == Role.OWNER;
    }

    private boolean visible(final UUID a, final Module m) {
        // Owners and the console also see switched-off modules, which tag then marks; for others
        // checkModule alone decides.
        if (this.fullDoc(a)) {
            return true;
        }
        return this.plugin.gate().checkModule(a, m).allowed();
    }

    private boolean can(final UUID a, final String node) {
        // Passes the actor to access.has unchanged, null for the console included.
        return this.plugin.access().has(a, node);
    }

    private Component tag(final Module m) {
        // Empty for an enabled module, so the marker appears only beside switched-off ones.
        return this.plugin.modules().isEnabled(m)
                ? Component.empty()
                : Component.text(" (deaktiviert)", NamedTextColor.DARK_GRAY);
    }

    private static Component title(final String s) {
        return Component.text("» " + s, NamedTextColor.GOLD, TextDecoration.BOLD);
    }

    private ParseResult parse(final String raw) {
        // A null source means no context module, so every sample uses the same options; "help" is
        // the context label.
        return new FormatParser(this.plugin.settings().parserOptions(null)).parse(raw, "help");
    }

    /** One help line for a code: {@code @code} followed by the rendered result. */
    private Component entry(final Codes.CodeDef d) {
        // The code's own name serves as sample text: for a CodeDef with code "ku", the input is
        // "@ku" followed by its name, which then appears in that style.
        final ParseResult pr = this.parse("@" + d.code() + d.name());
        Component c = Component.text("@" + d.code() + " ", NamedTextColor.YELLOW)
                .append(Renderer.render(pr, false));
        if (d.simulated()) {
            c = c.append(Component.text(" [simuliert]", NamedTextColor.DARK_GRAY));
        }
        return c;
    }

    private static void addLines(final List<Component> out, final List<Component> entries, final int perLine) {
        // Chunks entries into rows joined by three spaces: 5 entries with perLine 3 give rows 0–2
        // and 3–4. An empty list adds no row.
        for (int i = 0; i < entries.size(); i += perLine) {
            Component line = Component.empty();
            for (int j = i; j < Math.min(entries.size(), i + perLine); j++) {
                if (j > i) {
                    line = line.append(Component.text("   "));
                }
                line = line.append(entries.get(j));
            }
            out.add(line);
        }
    }

    private void addColorSection(final List<Component> out, final UUID a) {
        // Base and extra colors are listed in full once the section is shown; only the HEX line is
        // gated separately.
        final List<Component> base = new ArrayList<>();
        for (final Codes.CodeDef d : Codes.inCategory(Codes.Category.COLORS)) {
            base.add(this.entry(d));
        }
        addLines(out, base, 4);

        final List<Component> extra = new ArrayList<>();
        for (final Codes.CodeDef d : Codes.inCategory(Codes.Category.EXTRA_COLORS)) {
            extra.add(this.entry(d));
        }
        out.add(Component.text("Zusatzfarben:", NamedTextColor.GRAY));
        addLines(out, extra, 4);

        // The HEX line is shown only to viewers who pass the HEX_COLORS check, with the
        // switched-off marker appended to its rendered sample.
        if (this.visible(a, Module.HEX_COLORS)) {
            out.add(Component.text("@#RRGGBB ", NamedTextColor.YELLOW)
                    .append(Component.text("= beliebige HEX-Farbe, z. B. ", NamedTextColor.GRAY))
                    .append(Renderer.render(this.parse("@#FF8800@#FF8800Orange"), false)
                            .append(this.tag(Module.HEX_COLORS))));
        }
    }

    /** The full help as components. */
    public List<Component> build(final CommandSender sender) {
        final UUID a = actor(sender);
        final List<Component> out = new ArrayList<>();
        out.add(Component.text("═══ NorleVio – Hilfe ═══", NamedTextColor.GOLD, TextDecoration.BOLD));
        // The intro is always sent, before any section that depends on access.
        out.add(Component.text("Schreibe @-Codes direkt vor den Text (nur Kleinbuchstaben). ", NamedTextColor.GRAY)
                .append(Component.text("@@", NamedTextColor.YELLOW))
                .append(Component.text(" = echtes @, ", NamedTextColor.GRAY))
                .append(Component.text("@_", NamedTextColor.YELLOW))
                .append(Component.text(" = Trenner (z. B. @r@_eine).", NamedTextColor.GRAY)));

        if (this.visible(a, Module.COLORS)) {
            out.add(title("Farben"));
            this.addColorSection(out, a);
        }

        // Rainbow effects.
        final List<Component> rainbow = new ArrayList<>();
        if (this.visible(a, Module.RAINBOW)) {
            // entry dereferences the looked-up definition, so each code used here must exist in
            // Codes.
            rainbow.add(this.entry(Codes.byCode("re")).append(this.tag(Module.RAINBOW)));
        }
        if (this.visible(a, Module.REVERSE_RAINBOW)) {
            rainbow.add(this.entry(Codes.byCode("rv")).append(this.tag(Module.REVERSE_RAINBOW)));
        }
        if (!rainbow.isEmpty()) {
            out.add(title("Regenbogen"));
            addLines(out, rainbow, 2);
        }

        // Text styles.
        final List<Component> styles = new ArrayList<>();
        if (this.visible(a, Module.BOLD)) {
            // All five weights, fe1 to fe5, are gated together by the BOLD module.
            for (int i = 1; i <= 5; i++) {
                styles.add(this.entry(Codes.byCode("fe" + i)).append(this.tag(Module.BOLD)));
            }
        }
        if (this.visible(a, Module.ITALIC)) {
            styles.add(this.entry(Codes.byCode("ku")).append(this.tag(Module.ITALIC)));
        }
        if (this.visible(a, Module.UNDERLINE)) {
            styles.add(this.entry(Codes.byCode("us")).append(this.tag(Module.UNDERLINE)));
        }
        if (this.visible(a, Module.STRIKETHROUGH)) {
            styles.add(this.entry(Codes.byCode("du")).append(this.tag(Module.STRIKETHROUGH)));
        }
        if (!styles.isEmpty()) {
            out.add(title("Textstile"));
            addLines(out, styles, 3);
            if (this.visible(a, Module.BOLD)) {
                // The note depends on the configured bold mode: GRADED gets the simulated-weights
                // wording, every other mode the plain-bold wording.
                out.add(Component.text(this.plugin.settings().boldMode() == ParserOptions.BoldMode.GRADED
                                ? "Hinweis: Minecraft kennt nur EINE Fettstufe. @fe1–@fe5 sind simuliert "
                                + "(@fe1 = jeder 5. Buchstabe fett … @fe5 = alles fett)."
                                : "Hinweis: Minecraft kennt nur EINE Fettstufe. "
                                + "@fe1–@fe5 sind hier alle normales Fett.",
                        NamedTextColor.DARK_GRAY));
            }
        }

        // Special effects.
        final List<Component> special = new ArrayList<>();
        if (this.visible(a, Module.ALTERNATING_COLORS)) {
            special.add(this.entry(Codes.byCode("wb")).append(this.tag(Module.ALTERNATING_COLORS)));
        }
        if (this.visible(a, Module.RANDOM_COLORS)) {
            special.add(this.entry(Codes.byCode("zu")).append(this.tag(Module.RANDOM_COLORS)));
        }
        if (this.visible(a, Module.OBFUSCATED)) {
            special.add(this.entry(Codes.byCode("ob")).append(this.tag(Module.OBFUSCATED)));
        }
        if (!special.isEmpty()) {
            out.add(title("Spezialeffekte"));
            addLines(out, special, 3);
        }

        // Reset (always shown, independent of module switches).
        out.add(title("Reset"));
        out.add(Component.text("@rs ", NamedTextColor.YELLOW)
                .append(Component.text("= beendet ALLE aktiven Formatierungen", NamedTextColor.GRAY)));
        out.add(Component.text("Ein neuer Farbcode ersetzt nur die Farbe; Stile (fett, kursiv …) bleiben bis @rs.",
                NamedTextColor.DARK_GRAY));

        // Where it works (switched-off modules are marked [aus]).
        final List<String> where = new ArrayList<>();
        // Visibility decides whether a place is listed; the on/off switch only adds the [aus]
        // marker.
        if (this.visible(a, Module.BOOKS)) {
            where.add("Bücher (beim Signieren)" + (this.plugin.modules().isEnabled(Module.BOOKS) ? "" : " [aus]"));
        }
        if (this.visible(a, Module.ANVIL)) {
            where.add("Amboss" + (this.plugin.modules().isEnabled(Module.ANVIL) ? "" : " [aus]"));
        }
        if (this.visible(a, Module.SIGNS)) {
            where.add("Schilder" + (this.plugin.modules().isEnabled(Module.SIGNS) ? "" : " [aus]"));
        }
        if (this.visible(a, Module.ITEM_NAMES)) {
            where.add("/fmt name <Text>" + (this.plugin.modules().isEnabled(Module.ITEM_NAMES) ? "" : " [aus]"));
        }
        if (this.visible(a, Module.CHAT)) {
            where.add("Chat" + (this.plugin.modules().isEnabled(Module.CHAT) ? "" : " [aus]"));
        }
        if (!where.isEmpty()) {
            out.add(title("Wo?"));
            out.add(Component.text(String.join(", ", where), NamedTextColor.GRAY));
        }

        // Examples (filtered by permission for non-owners).
        final List<Component> examples = new ArrayList<>();
        for (final String raw : EXAMPLES) {
            final ParseResult pr = this.parse(raw);
            // Without full access, the example's features are checked with a null source module,
            // so no context module is involved.
            final boolean ok = this.fullDoc(a)
                    || this.plugin.gate().check(a, null, pr.features()).allowed();
            if (!ok) {
                continue;
            }
            examples.add(Component.text(raw, NamedTextColor.YELLOW)
                    .append(Component.text("  →  ", NamedTextColor.DARK_GRAY))
                    .append(Renderer.render(pr, false)));
        }
        if (!examples.isEmpty()) {
            out.add(title("Beispiele"));
            out.addAll(examples);
        }

        // Commands the actor may use.
        final List<Component> cmds = new ArrayList<>();
        // "/fmt info" is always added, so the command section always has at least one entry.
        if (this.can(a, "command.colors")) {
            cmds.add(cmd("/fmt colors", "Farbtabelle"));
        }
        if (this.can(a, "command.format")) {
            cmds.add(cmd("/fmt preview <Text>", "Vorschau im Chat"));
            // Listing the item-name command needs both command.format and ITEM_NAMES visibility.
            if (this.visible(a, Module.ITEM_NAMES)) {
                cmds.add(cmd("/fmt name <Text>", "Item in der Hand benennen"));
            }
        }
        cmds.add(cmd("/fmt info", "Eigene Rolle & Rechte"));
        if (this.can(a, "command.config")) {
            cmds.add(cmd("/fmt cfg [list|<Modul> on|off|all on|off|reload]", "Module verwalten"));
        }
        if (this.can(a, "command.roles")) {
            cmds.add(cmd("/fmt role <Spieler> [player|moderator|admin|owner]", "Rollen"));
        }
        if (this.can(a, "command.permissions")) {
            cmds.add(cmd("/fmt perm <Spieler> allow|deny|inherit <Recht>", "Spielerrechte"));
            cmds.add(cmd("/fmt perm role <Rolle> add|remove <Recht> | perm default ... | perm nodes",
                    "Rollen-/Standardrechte"));
        }
        // The admin menu is listed when the viewer holds any one of the three admin nodes.
        if (this.can(a, "command.config") || this.can(a, "command.roles") || this.can(a, "command.permissions")) {
            cmds.add(cmd("/fmt gui", "Admin-Menü"));
        }
        out.add(title("Befehle"));
        out.addAll(cmds);

        return out;
    }

    private static Component cmd(final String syntax, final String desc) {
        return Component.text(syntax, NamedTextColor.AQUA)
                .append(Component.text(" – " + desc, NamedTextColor.GRAY));
    }
}
