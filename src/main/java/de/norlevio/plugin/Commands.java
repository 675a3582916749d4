/*
 * Handles the /fmt command: onCommand hands the arguments to run, which picks one handler by the
 * first word, and each handler checks its permission node through the plugin's access control
 * before it reads further arguments, acts and answers with Msg-styled messages. The console acts
 * as the null actor, so every check and change receives null for it. A RuntimeException from any
 * handler is logged with the whole command line and answered with an internal-error message. Tab
 * completion repeats the same permission checks, so it offers only the subcommands the sender may
 * use, and then narrows suggestions by argument position.
 */
package de.norlevio.plugin;

import de.norlevio.core.AccessControl;
import de.norlevio.core.Decision;
import de.norlevio.core.FormatGate;
import de.norlevio.core.Module;
import de.norlevio.core.Permissions;
import de.norlevio.core.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The {@code /fmt} command. Rights, ranks and modules are decided by
 * {@link AccessControl}, {@link FormatGate} and {@link FormatService}; this class
 * only reads the arguments and sends their messages.
 */
public final class Commands implements CommandExecutor, TabCompleter {

    /**
     * The only states cfg accepts, and also the suggestions offered for the third cfg argument.
     */
    private static final List<String> ON_OFF = List.of("on", "off");

    private final FormatPlugin plugin;

    public Commands(final FormatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, so Bukkit never falls back to the command's registered usage
     * text; handlers report their own errors and the catch below reports crashes.
     */
    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        try {
            this.run(sender, args);
        } catch (final RuntimeException e) {
            this.plugin.getLogger().warning("Befehl /" + label + " " + String.join(" ", args)
                    + " fehlgeschlagen: " + e);
            sender.sendMessage(Msg.err(Msg.INTERNAL_ERROR));
        }
        return true;
    }

    /** The console is the {@code null} actor, as everywhere in the core. */
    private static UUID actor(final CommandSender sender) {
        return sender instanceof Player p ? p.getUniqueId() : null;
    }

    private void run(final CommandSender sender, final String[] args) {
        final UUID a = actor(sender);
        // With no arguments the command behaves like help; lowercasing with Locale.ROOT makes
        // "/fmt HELP" match without depending on the server's locale.
        final String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // An empty first word is treated like help as well.
            case "", "help" -> {
                // Help is gated by FormatGate's module check rather than by a permission node, and
                // the verdict carries the refusal text to show.
                final FormatGate.Verdict v = this.plugin.gate().checkModule(a, Module.HELP);
                if (v.allowed()) {
                    this.plugin.help().send(sender);
                } else {
                    sender.sendMessage(Msg.err(v.message()));
                }
            }
            case "colors" -> {
                if (this.allowed(sender, "command.colors")) {
                    this.plugin.help().sendColors(sender);
                }
            }
            case "preview" -> this.preview(sender, args);
            // Both words share one handler, and the flag tells it whether to set or remove the
            // name.
            case "name", "unname" -> this.name(sender, args, sub.equals("name"));
            case "info" -> this.info(sender, args);
            case "cfg" -> this.cfg(sender, args);
            case "role" -> this.role(sender, args);
            case "perm" -> this.perm(sender, args);
            case "gui" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(Msg.err("Nur Spieler können das Menü öffnen."));
                } else if (this.mayOpenMenu(a)) {
                    this.plugin.menu().openMain(p);
                } else {
                    sender.sendMessage(Msg.err(Msg.NO_PERMISSION));
                }
            }
            case "claim" -> {
                if (!(sender instanceof Player p)) {
                    // The console cannot claim, but it can assign the owner role directly with the
                    // role subcommand.
                    sender.sendMessage(Msg.err("Die Konsole braucht keinen Claim. Nutze: fmt role <Spieler> owner"));
                } else if (args.length < 2) {
                    sender.sendMessage(Msg.err("Verwendung: /fmt claim <Code>"));
                } else {
                    this.reply(sender, this.plugin.claim().tryClaim(p, args[1]));
                }
            }
            // The message repeats args[0] as typed, not the lowercased form.
            default -> sender.sendMessage(Msg.err("Unbekannter Unterbefehl: " + args[0]
                    + ". /fmt help zeigt alle Befehle."));
        }
    }

    /**
     * Checks one node for the sender and already sends the no-permission message on refusal, so
     * callers only need to return when it gives false.
     */
    private boolean allowed(final CommandSender sender, final String node) {
        if (this.plugin.access().has(actor(sender), node)) {
            return true;
        }
        sender.sendMessage(Msg.err(Msg.NO_PERMISSION));
        return false;
    }

    /**
     * True if the actor holds at least one of command.config, command.roles or
     * command.permissions.
     */
    private boolean mayOpenMenu(final UUID a) {
        return this.plugin.access().has(a, "command.config") || this.plugin.access().has(a, "command.roles")
                || this.plugin.access().has(a, "command.permissions");
    }

    private void reply(final CommandSender sender, final AccessControl.Result r) {
        sender.sendMessage(r.ok() ? Msg.ok(r.message()) : Msg.err(r.message()));
    }

    /**
     * Joins the arguments from index from onward with single spaces, e.g. ["preview", "a", "b"]
     * with from 1 gives "a b". Math.min keeps from within the array, so ["preview"] gives ""
     * rather than an exception from copyOfRange.
     */
    private static String rest(final String[] args, final int from) {
        return String.join(" ", Arrays.copyOfRange(args, Math.min(from, args.length), args.length));
    }

    /**
     * Lists unknown codes only when parsing found some and the settings enable the warning;
     * callers invoke it after every outcome, denied ones included.
     */
    private void notifyUnknown(final CommandSender sender, final FormatService.Outcome o) {
        if (!o.parse().unknown().isEmpty() && this.plugin.settings().warnUnknown()) {
            sender.sendMessage(Msg.unknownCodes(o.parse().unknown()));
        }
    }

    // ------------------------------------------------------------ Formatieren

    private void preview(final CommandSender sender, final String[] args) {
        if (!this.allowed(sender, "command.format")) {
            return;
        }
        final String text = rest(args, 1);
        if (text.isBlank()) {
            sender.sendMessage(Msg.err("Verwendung: /fmt preview <Text>"));
            return;
        }
        // Formats on behalf of the sender with no module given; the outcome decides between
        // showing the preview, a note about plain text, or the denial text.
        final FormatService.Outcome o = this.plugin.service().format(actor(sender), text, null, "preview", false);
        switch (o.status()) {
            case FORMATTED -> sender.sendMessage(Component.empty().append(Msg.info("Vorschau: ")).append(o.component()));
            case UNCHANGED -> sender.sendMessage(Msg.info("Der Text enthält keine Formatcodes: " + text));
            case DENIED -> sender.sendMessage(Msg.err(o.message()));
        }
        this.notifyUnknown(sender, o);
    }

    /** {@code /fmt name <Text>} names the item in the main hand, {@code /fmt unname} removes the name. */
    private void name(final CommandSender sender, final String[] args, final boolean set) {
        // The player check comes before the permission check, so the console gets the player-only
        // message, as the tests expect.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(Msg.err("Nur Spieler können Gegenstände benennen."));
            return;
        }
        if (!this.allowed(sender, "command.format")) {
            return;
        }
        final String text = rest(args, 1);
        // Only setting a name needs text; unname ignores any further arguments.
        if (set && text.isBlank()) {
            sender.sendMessage(Msg.err("Verwendung: /fmt name <Text>"));
            return;
        }
        final ItemStack item = p.getInventory().getItemInMainHand();
        if (item.getType().isAir()) {
            sender.sendMessage(Msg.err("Du hältst keinen Gegenstand in der Hand."));
            return;
        }
        if (!set) {
            // A null display name removes the custom name from the item's meta.
            item.editMeta(meta -> meta.displayName(null));
            sender.sendMessage(Msg.ok("Der Name des Gegenstands wurde entfernt."));
            return;
        }
        // Unlike preview, this checks the ITEM_NAMES module, so a player allowed command.format
        // can still be refused for formatted names.
        final FormatService.Outcome o = this.plugin.service().format(p.getUniqueId(), text, Module.ITEM_NAMES,
                "item", true);
        if (o.status() == FormatService.Status.DENIED) {
            sender.sendMessage(Msg.err(o.message()));
        } else {
            // When the text has no codes it is still used as a plain text name, so only DENIED
            // leaves the item untouched.
            final Component name = o.status() == FormatService.Status.FORMATTED ? o.component() : Component.text(text);
            item.editMeta(meta -> meta.displayName(name));
            sender.sendMessage(Component.empty().append(Msg.ok("Neuer Name: ")).append(name));
        }
        this.notifyUnknown(sender, o);
    }

    // ------------------------------------------------------------ Infos

    private void info(final CommandSender sender, final String[] args) {
        // Without a second argument senders see their own rights; naming another player needs
        // admin.moderate.
        final UUID a = actor(sender);
        final UUID target;
        final String name;
        if (args.length < 2) {
            // The console has no UUID whose rights could be listed.
            if (a == null) {
                sender.sendMessage(Msg.info("Die Konsole hat alle Rechte."));
                return;
            }
            target = a;
            name = sender.getName();
        } else {
            if (!this.allowed(sender, "admin.moderate")) {
                return;
            }
            target = this.findPlayer(sender, args[1]);
            if (target == null) {
                return;
            }
            name = this.displayName(target, args[1]);
        }
        final List<String> granted = new ArrayList<>();
        // Asks has for every known node, so the list shows the effective result of role, defaults
        // and overrides together, in the iteration order of NODES.
        for (final String node : Permissions.NODES.keySet()) {
            if (this.plugin.access().has(target, node)) {
                granted.add(node);
            }
        }
        final List<String> overrides = new ArrayList<>();
        // Overrides are listed separately as node = DECISION, e.g. "format.colors = DENY".
        for (final Map.Entry<String, Decision> e : this.plugin.access().overridesOf(target).entrySet()) {
            overrides.add(e.getKey() + " = " + e.getValue().name());
        }
        sender.sendMessage(Msg.info(name + ": Rolle " + this.plugin.access().roleOf(target).title()));
        sender.sendMessage(Msg.plain("Rechte: " + (granted.isEmpty() ? "keine" : String.join(", ", granted)),
                NamedTextColor.GRAY));
        sender.sendMessage(Msg.plain("Overrides: " + (overrides.isEmpty() ? "keine" : String.join(", ", overrides)),
                NamedTextColor.GRAY));
    }

    // ------------------------------------------------------------ Module

    private void cfg(final CommandSender sender, final String[] args) {
        if (!this.allowed(sender, "command.config")) {
            return;
        }
        // A bare "/fmt cfg" lists the modules.
        final String what = args.length < 2 ? "list" : args[1].toLowerCase(Locale.ROOT);
        if (what.equals("list")) {
            sender.sendMessage(Msg.info("Module:"));
            for (final Module m : Module.values()) {
                final boolean on = this.plugin.modules().isEnabled(m);
                sender.sendMessage(Msg.plain(m.key() + " (" + m.title() + "): " + (on ? "AN" : "AUS"),
                        on ? NamedTextColor.GREEN : NamedTextColor.RED));
            }
            return;
        }
        // Listing needs only command.config; reload and switching also need admin.config, so a
        // moderator granted command.config alone can view but not change.
        if (!this.allowed(sender, "admin.config")) {
            return;
        }
        if (what.equals("reload")) {
            this.plugin.reloadSettings();
            sender.sendMessage(Msg.ok("config.yml wurde neu geladen."));
            return;
        }
        // byKey gives null for unknown keys; "all" is the one word allowed to pass with m null.
        final Module m = Module.byKey(what);
        if (m == null && !what.equals("all")) {
            sender.sendMessage(Msg.err("Unbekanntes Modul: " + args[1] + ". /fmt cfg list zeigt alle Module."));
            return;
        }
        // A missing third argument becomes "", which fails the ON_OFF check and shows the usage.
        final String state = args.length < 3 ? "" : args[2].toLowerCase(Locale.ROOT);
        if (!ON_OFF.contains(state)) {
            sender.sendMessage(Msg.err("Verwendung: /fmt cfg <Modul>|all on|off"));
            return;
        }
        final boolean on = state.equals("on");
        // At this point m is null only when the word was "all".
        if (m == null) {
            this.plugin.modules().setAll(on);
            sender.sendMessage(Msg.ok("Alle Module sind jetzt " + (on ? "AN." : "AUS.")));
        } else {
            this.plugin.modules().set(m, on);
            sender.sendMessage(Msg.ok("Modul " + m.title() + " ist jetzt " + (on ? "AN." : "AUS.")));
        }
    }

    // ------------------------------------------------------------ Rollen und Rechte

    private void role(final CommandSender sender, final String[] args) {
        if (!this.allowed(sender, "command.roles")) {
            return;
        }
        // Without a player name the command lists every staff member with their role.
        if (args.length < 2) {
            final Map<UUID, Role> staff = this.plugin.access().staff();
            sender.sendMessage(Msg.info(staff.isEmpty() ? "Es gibt noch kein Team." : "Team:"));
            for (final Map.Entry<UUID, Role> e : staff.entrySet()) {
                sender.sendMessage(Msg.plain(this.displayName(e.getKey(), null) + ": " + e.getValue().title(),
                        NamedTextColor.GRAY));
            }
            return;
        }
        final UUID target = this.findPlayer(sender, args[1]);
        if (target == null) {
            return;
        }
        final String name = this.displayName(target, args[1]);
        // With only a player name it shows that player's role without changing anything.
        if (args.length < 3) {
            sender.sendMessage(Msg.info(name + " hat die Rolle " + this.plugin.access().roleOf(target).title() + "."));
            return;
        }
        // Role.parse's result is passed on as is; for an unknown key such as "chef" the tests
        // expect the reply "Unbekannte Rolle.".
        this.reply(sender, this.plugin.access().setRole(actor(sender), target, name, Role.parse(args[2])));
    }

    private void perm(final CommandSender sender, final String[] args) {
        if (!this.allowed(sender, "command.permissions")) {
            return;
        }
        final UUID a = actor(sender);
        // The second word is matched against the fixed words first; any other word is taken as a
        // player name by the default branch.
        final String what = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        switch (what) {
            case "" -> {
                sender.sendMessage(Msg.err("Verwendung: /fmt perm <Spieler> allow|deny|inherit <Recht>"));
                sender.sendMessage(Msg.err("Oder: /fmt perm role <Rolle> [add|remove <Recht>], "
                        + "/fmt perm default [add|remove <Recht>], /fmt perm nodes"));
            }
            case "nodes" -> {
                sender.sendMessage(Msg.info("Rechte:"));
                for (final Map.Entry<String, String> e : Permissions.NODES.entrySet()) {
                    sender.sendMessage(Msg.plain(e.getKey() + " – " + e.getValue(), NamedTextColor.GRAY));
                }
                final List<String> aliases = new ArrayList<>();
                Permissions.aliases().forEach((k, v) -> aliases.add(k + " = " + v));
                sender.sendMessage(Msg.plain("Kurzformen: " + String.join(", ", aliases), NamedTextColor.DARK_GRAY));
            }
            case "role" -> {
                final Role r = args.length < 3 ? null : Role.parse(args[2]);
                if (r == null) {
                    sender.sendMessage(Msg.err("Unbekannte Rolle. Erlaubt: player, moderator, admin, owner."));
                } else if (args.length < 4) {
                    sender.sendMessage(Msg.info("Rechte der Rolle " + r.title() + ": "
                            + (r == Role.OWNER ? Permissions.ALL : list(this.plugin.access().rolePermissions(r)))));
                } else if (this.changeArgs(sender, args, 3)) {
                    this.reply(sender, this.plugin.access().setRolePermission(a, r, args[4],
                            args[3].equalsIgnoreCase("add")));
                }
            }
            case "default" -> {
                if (args.length < 3) {
                    sender.sendMessage(Msg.info("Standardrechte: " + list(this.plugin.access().defaultPermissions())));
                } else if (this.changeArgs(sender, args, 2)) {
                    this.reply(sender, this.plugin.access().setDefaultPermission(a, args[3],
                            args[2].equalsIgnoreCase("add")));
                }
            }
            default -> {
                // A player change needs the name, a decision and a node, i.e. at least four words
                // including "perm".
                if (args.length < 4) {
                    sender.sendMessage(Msg.err("Verwendung: /fmt perm <Spieler> allow|deny|inherit <Recht>"));
                    return;
                }
                final UUID target = this.findPlayer(sender, args[1]);
                if (target != null) {
                    // Decision.parse gives null for words like "erlauben"; the tests expect the
                    // reply "Unbekannte Aktion." in that case.
                    this.reply(sender, this.plugin.access().setPermission(a, target, this.displayName(target, args[1]),
                            args[3], Decision.parse(args[2])));
                }
            }
        }
    }

    /** Checks {@code add|remove <Recht>} at {@code args[at]}; sends the usage when it is not there. */
    private boolean changeArgs(final CommandSender sender, final String[] args, final int at) {
        // args.length > at + 1 ensures a node follows the action word; e.g. at 3 needs at least
        // five arguments.
        if (args.length > at + 1 && (args[at].equalsIgnoreCase("add") || args[at].equalsIgnoreCase("remove"))) {
            return true;
        }
        sender.sendMessage(Msg.err("Verwendung: ... add|remove <Recht>"));
        return false;
    }

    private static String list(final Collection<String> nodes) {
        return nodes.isEmpty() ? "keine" : String.join(", ", nodes);
    }

    // ------------------------------------------------------------ Spieler

    /** Online players first, then players the store knows; sends a message and gives null otherwise. */
    private UUID findPlayer(final CommandSender sender, final String name) {
        // The name is validated before any lookup, so input such as "Bo;b" is rejected with its
        // own message.
        if (!AccessControl.isValidPlayerName(name)) {
            sender.sendMessage(Msg.err("Ungültiger Spielername: " + name));
            return null;
        }
        // Online players are matched by exact name before the stored names are searched.
        final Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        final UUID known = this.plugin.access().findByName(name);
        if (known == null) {
            sender.sendMessage(Msg.err("Spieler " + name + " ist weder online noch bekannt."));
        }
        return known;
    }

    /** The online name, else the stored one, else what was typed (or the UUID). */
    private String displayName(final UUID id, final String typed) {
        final Player online = Bukkit.getPlayer(id);
        if (online != null) {
            return online.getName();
        }
        final String stored = this.plugin.access().nameOf(id);
        // Falls back from the online name to the stored name, then the typed text, and finally the
        // UUID string.
        return stored != null ? stored : typed != null ? typed : id.toString();
    }

    // ------------------------------------------------------------ Tab-Vervollständigung

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String label,
                                      final String[] args) {
        final UUID a = actor(sender);
        final boolean player = sender instanceof Player;
        // info is always offered, since everyone may view their own rights.
        final List<String> subs = new ArrayList<>(List.of("info"));
        if (this.plugin.gate().checkModule(a, Module.HELP).allowed()) {
            subs.add("help");
        }
        if (this.plugin.access().has(a, "command.colors")) {
            subs.add("colors");
        }
        if (this.plugin.access().has(a, "command.format")) {
            // name and unname need a held item, so only players are offered them.
            subs.addAll(player ? List.of("preview", "name", "unname") : List.of("preview"));
        }
        if (this.plugin.access().has(a, "command.config")) {
            subs.add("cfg");
        }
        if (this.plugin.access().has(a, "command.roles")) {
            subs.add("role");
        }
        if (this.plugin.access().has(a, "command.permissions")) {
            subs.add("perm");
        }
        if (player && this.mayOpenMenu(a)) {
            subs.add("gui");
        }
        if (player && this.plugin.claim().isOpen()) {
            subs.add("claim");
        }
        // While the first word is being typed, only the allowed subcommands are suggested.
        if (args.length <= 1) {
            return filter(subs, args.length == 0 ? "" : args[0]);
        }
        final String sub = args[0].toLowerCase(Locale.ROOT);
        // A first word the sender may not use, or does not exist, gets no suggestions at all.
        if (!subs.contains(sub)) {
            return List.of();
        }
        // Suggestions are narrowed by the word currently being typed, which is always the last
        // argument.
        return filter(this.options(sub, args), args[args.length - 1]);
    }

    /** What may stand at the last argument of the subcommand. */
    private List<String> options(final String sub, final String[] args) {
        // n counts the word being typed, so n == 2 means the second word; e.g. "fmt perm Bob d"
        // has n 3.
        final int n = args.length;
        // Safe because options is only reached with at least two arguments.
        final String second = args[1].toLowerCase(Locale.ROOT);
        final List<String> out = new ArrayList<>();
        switch (sub) {
            case "info" -> {
                if (n == 2) {
                    out.addAll(players());
                }
            }
            case "cfg" -> {
                if (n == 2) {
                    out.addAll(List.of("list", "reload", "all"));
                    for (final Module m : Module.values()) {
                        out.add(m.key());
                    }
                } else if (n == 3 && !second.equals("list") && !second.equals("reload")) {
                    out.addAll(ON_OFF);
                }
            }
            case "role" -> {
                if (n == 2) {
                    out.addAll(players());
                } else if (n == 3) {
                    out.addAll(roleKeys());
                }
            }
            case "perm" -> {
                final boolean role = second.equals("role");
                final boolean byDefault = second.equals("default");
                if (n == 2) {
                    out.addAll(List.of("role", "default", "nodes"));
                    out.addAll(players());
                } else if (n == 3) {
                    // At the third word, role gets role keys, default gets add or remove, nodes
                    // gets nothing and a player name gets the three decisions.
                    out.addAll(role ? roleKeys() : byDefault ? List.of("add", "remove")
                            : second.equals("nodes") ? List.of() : List.of("allow", "deny", "inherit"));
                } else if (n == 4 && role) {
                    out.addAll(List.of("add", "remove"));
                } else if ((n == 4 && !second.equals("nodes")) || (n == 5 && role)) {
                    out.addAll(Permissions.completions());
                }
            }
            default -> {
                // Freitext oder keine weiteren Argumente.
            }
        }
        return out;
    }

    private static List<String> players() {
        final List<String> out = new ArrayList<>();
        for (final Player p : Bukkit.getOnlinePlayers()) {
            out.add(p.getName());
        }
        return out;
    }

    private static List<String> roleKeys() {
        final List<String> out = new ArrayList<>();
        for (final Role r : Role.values()) {
            out.add(r.key());
        }
        return out;
    }

    /**
     * Case-insensitive prefix match that keeps the original spelling, so "r" matches
     * "reverseRainbow" and the result still shows it with its capital R.
     */
    private static List<String> filter(final List<String> options, final String typed) {
        final String t = typed.toLowerCase(Locale.ROOT);
        final List<String> out = new ArrayList<>();
        for (final String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(t)) {
                out.add(o);
            }
        }
        return out;
    }
}
