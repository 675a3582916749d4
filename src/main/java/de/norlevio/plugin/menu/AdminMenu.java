/*
 * Builds chest-inventory menus for switching modules and for editing players' roles and permission
 * overrides, and handles clicks in them. Each open menu owns a Holder that records the menu kind,
 * the target player and a map from slot to action string. fill clears and redraws both together,
 * and onClick looks up the clicked slot's action and passes it to handle. Clicks and drags are
 * cancelled while a menu is open, and permissions are checked both when buttons are drawn and
 * again when their actions run.
 */
package de.norlevio.plugin.menu;

import de.norlevio.core.AccessControl;
import de.norlevio.core.Decision;
import de.norlevio.core.Module;
import de.norlevio.core.Permissions;
import de.norlevio.core.Role;
import de.norlevio.plugin.FormatPlugin;
import de.norlevio.plugin.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Inventar-Menü zur Verwaltung von Modulen sowie Rollen und Rechten der Spieler.
 */
public final class AdminMenu implements Listener {

    private final FormatPlugin plugin;

    private enum Type { MAIN, MODULES, PLAYERS, PLAYER }

    /**
     * The menu state travels as the inventory holder, so the event handlers recognise menu
     * inventories by holder type and read the target and slot actions straight from it.
     */
    private static final class Holder implements InventoryHolder {
        final Type type;
        final UUID target;
        final String targetName;
        /**
         * Maps a slot index to an action string such as "close", "mod:" plus a key, or "node:"
         * plus a node; clicks on slots missing from the map do nothing.
         */
        final Map<Integer, String> actions = new HashMap<>();
        /**
         * This is assigned right after createInventory, because the holder has to exist before the
         * inventory can be created with it.
         */
        Inventory inventory;

        Holder(Type type, UUID target, String targetName) {
            this.type = type;
            this.target = target;
            this.targetName = targetName;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public AdminMenu(FormatPlugin plugin) {
        this.plugin = plugin;
    }

    public void openMain(Player p) {
        Holder h = new Holder(Type.MAIN, null, null);
        h.inventory = Bukkit.createInventory(h, 27, Component.text("NorleVio - Verwaltung"));
        fill(h, p);
        p.openInventory(h.inventory);
    }

    private void open(Player p, Type type, UUID target, String targetName) {
        Holder h = new Holder(type, target, targetName);
        // Sizes are multiples of nine: 27 for the main menu, 36 for modules, and 54 for the player
        // list and a single player's rights, whose bottom row holds navigation.
        int size = switch (type) {
            case MAIN -> 27;
            case MODULES -> 36;
            case PLAYERS, PLAYER -> 54;
        };
        String title = switch (type) {
            case MAIN -> "NorleVio - Verwaltung";
            case MODULES -> "Module";
            case PLAYERS -> "Spieler";
            case PLAYER -> "Rechte: " + targetName;
        };
        h.inventory = Bukkit.createInventory(h, size, Component.text(title));
        fill(h, p);
        p.openInventory(h.inventory);
    }

    private void fill(Holder h, Player viewer) {
        // The inventory and the action map are cleared together, so no stale action survives on a
        // slot whose item is no longer drawn, for example after the viewer loses a right.
        h.inventory.clear();
        h.actions.clear();
        switch (h.type) {
            case MAIN -> fillMain(h, viewer);
            case MODULES -> fillModules(h);
            case PLAYERS -> fillPlayers(h);
            case PLAYER -> fillPlayer(h, viewer);
        }
    }

    private void fillMain(Holder h, Player v) {
        UUID a = v.getUniqueId();
        // Buttons appear only when the viewer holds a matching node; the close button in slot 22
        // is always drawn.
        if (plugin.access().has(a, "command.config")) {
            set(h, 11, item(Material.LEVER, "Module", NamedTextColor.GOLD,
                    "Funktionen ein- und ausschalten"), "modules");
        }
        if (plugin.access().has(a, "command.roles")
                || plugin.access().has(a, "command.permissions")) {
            set(h, 15, item(Material.PLAYER_HEAD, "Spieler", NamedTextColor.GOLD,
                    "Rollen und einzelne Rechte", "der Spieler, die online sind"), "players");
        }
        set(h, 22, item(Material.BARRIER, "Schließen", NamedTextColor.RED), "close");
    }

    private void fillModules(Holder h) {
        int slot = 0;
        // Module entries take slots from 0 in enum order, ahead of the bottom-row buttons at 27,
        // 30 and 32.
        for (Module m : Module.values()) {
            boolean on = plugin.modules().isEnabled(m);
            set(h, slot++, item(on ? Material.LIME_DYE : Material.GRAY_DYE,
                            m.title() + (on ? "  AN" : "  AUS"),
                            on ? NamedTextColor.GREEN : NamedTextColor.RED,
                            "Schlüssel: " + m.key(), "Recht: " + m.permission(),
                            "", "Klicken zum Umschalten"),
                    "mod:" + m.key());
        }
        set(h, 27, item(Material.ARROW, "Zurück", NamedTextColor.YELLOW), "main");
        set(h, 30, item(Material.LIME_CONCRETE, "Alle AN", NamedTextColor.GREEN), "all:on");
        set(h, 32, item(Material.RED_CONCRETE, "Alle AUS", NamedTextColor.RED), "all:off");
    }

    private void fillPlayers(Holder h) {
        int slot = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Slots 0 to 44 hold at most 45 heads, so further online players are not listed; slot
            // 45 is reserved for the back button.
            if (slot >= 45) break;
            ItemStack head = item(Material.PLAYER_HEAD, online.getName(), NamedTextColor.WHITE,
                    "Rolle: " + plugin.access().roleOf(online.getUniqueId()).title(),
                    "", "Klicken zum Bearbeiten");
            head.editMeta(SkullMeta.class, m -> m.setOwningPlayer(online));
            set(h, slot++, head, "player:" + online.getUniqueId());
        }
        set(h, 45, item(Material.ARROW, "Zurück", NamedTextColor.YELLOW), "main");
    }

    private void fillPlayer(Holder h, Player viewer) {
        UUID target = h.target;
        int slot = 0;
        // Slot order follows the iteration order of Permissions.NODES, and only the first 45 nodes
        // get a tile.
        for (Map.Entry<String, String> e : Permissions.NODES.entrySet()) {
            if (slot >= 45) break;
            String node = e.getKey();
            // A tile shows the player's own override in its colour and label, plus the effective
            // result and reason from explain, so an INHERIT tile still tells whether the node is
            // allowed.
            Decision d = plugin.access().overrideOf(target, node);
            AccessControl.Explanation ex = plugin.access().explain(target, node);
            Material mat = switch (d) {
                case ALLOW -> Material.LIME_CONCRETE;
                case DENY -> Material.RED_CONCRETE;
                case INHERIT -> Material.LIGHT_GRAY_CONCRETE;
            };
            NamedTextColor color = switch (d) {
                case ALLOW -> NamedTextColor.GREEN;
                case DENY -> NamedTextColor.RED;
                case INHERIT -> NamedTextColor.GRAY;
            };
            set(h, slot++, item(mat, node + "  [" + d.name() + "]", color,
                            e.getValue(),
                            "Effektiv: " + (ex.allowed() ? "erlaubt" : "verboten"),
                            "Grund: " + ex.reason(),
                            "",
                            "Klick: INHERIT > ALLOW > DENY > INHERIT"),
                    "node:" + node);
        }
        set(h, 45, item(Material.ARROW, "Zurück", NamedTextColor.YELLOW), "players");
        set(h, 49, item(Material.NAME_TAG,
                "Rolle: " + plugin.access().roleOf(target).title(), NamedTextColor.GOLD,
                "Klicken: nächste erlaubte Rolle"), "role");
    }

    // Aktionen.

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // Menus are detected through the top inventory's holder, so clicks in the player's own
        // lower inventory are cancelled too, which blocks shift-click moves into the menu.
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Holder h)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player p)) return;
        // Only clicks inside the menu itself trigger actions, because getSlot is relative to the
        // inventory that was clicked.
        if (event.getClickedInventory() != top) return;
        String action = h.actions.get(event.getSlot());
        if (action == null) return;
        try {
            // Runtime errors from an action are logged and reported to the clicker instead of
            // being passed back to the event system.
            handle(p, h, action);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Menü-Aktion fehlgeschlagen: " + e);
            p.sendMessage(Msg.err(Msg.INTERNAL_ERROR));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled whenever a menu is on top, regardless of which slots the drag
        // covers.
        if (event.getView().getTopInventory().getHolder() instanceof Holder) {
            event.setCancelled(true);
        }
    }

    /**
     * Actions are matched by exact name first and then by prefix, and an unrecognised action falls
     * through every branch without effect.
     */
    private void handle(Player p, Holder h, String action) {
        UUID a = p.getUniqueId();
        if (action.equals("close")) {
            p.closeInventory();
            return;
        }
        if (action.equals("main")) {
            // Navigation opens a fresh inventory through open, whereas toggles further down redraw
            // the current one with fill.
            open(p, Type.MAIN, null, null);
            return;
        }
        if (action.equals("modules")) {
            if (!deny(p, "command.config")) open(p, Type.MODULES, null, null);
            return;
        }
        if (action.equals("players")) {
            if (!plugin.access().has(a, "command.roles")
                    && !plugin.access().has(a, "command.permissions")) {
                p.sendMessage(Msg.err("Du hast keine Berechtigung, Spieler zu verwalten."));
            } else open(p, Type.PLAYERS, null, null);
            return;
        }
        if (action.startsWith("mod:") || action.startsWith("all:")) {
            // Toggling needs both command.config and admin.config, and because of short-circuiting
            // only the first missing node is reported.
            if (deny(p, "command.config") || deny(p, "admin.config")) return;
            if (action.startsWith("all:")) {
                // "all:on" switches every module on, and any other "all:" action switches them all
                // off.
                plugin.modules().setAll(action.equals("all:on"));
            } else {
                // The module key is whatever follows the four-character "mod:" prefix; a key that
                // no longer resolves leaves the view as it is.
                Module m = Module.byKey(action.substring(4));
                if (m == null) return;
                plugin.modules().set(m, !plugin.modules().isEnabled(m));
            }
            fill(h, p); // Ansicht auffrischen
            return;
        }
        if (action.startsWith("player:")) {
            UUID target;
            try {
                // A malformed UUID in the action is ignored without any message.
                target = UUID.fromString(action.substring(7));
            } catch (IllegalArgumentException e) {
                return;
            }
            Player tp = Bukkit.getPlayer(target);
            // The player list was drawn when it opened, so the target may have left since; the
            // player is looked up again here.
            if (tp == null) {
                p.sendMessage(Msg.err("Der Spieler ist nicht mehr online."));
                return;
            }
            // The stored name is refreshed before opening, so the title and later access calls use
            // the current name.
            plugin.access().touchName(target, tp.getName());
            open(p, Type.PLAYER, target, tp.getName());
            return;
        }
        if (action.startsWith("node:")) {
            // Editing nodes needs command.permissions specifically, even though the player list
            // also opens for holders of command.roles alone.
            if (deny(p, "command.permissions")) return;
            String node = action.substring(5);
            Decision current = plugin.access().overrideOf(h.target, node);
            // Each click advances the override one step through INHERIT, ALLOW, DENY and back to
            // INHERIT.
            Decision next = switch (current) {
                case INHERIT -> Decision.ALLOW;
                case ALLOW -> Decision.DENY;
                case DENY -> Decision.INHERIT;
            };
            // setPermission decides whether the acting player may make the change; its message is
            // shown either way, and the view is redrawn even on failure.
            AccessControl.Result r =
                    plugin.access().setPermission(a, h.target, h.targetName, node, next);
            p.sendMessage(r.ok() ? Msg.ok(r.message()) : Msg.err(r.message()));
            fill(h, p);
            return;
        }
        if (action.equals("role")) {
            if (deny(p, "command.roles")) return;
            List<Role> options =
                    plugin.access().assignableRoles(a, h.target);
            Role current = plugin.access().roleOf(h.target);
            // The current role is removed from the candidates, so a successful click always
            // changes the role.
            options.remove(current);
            if (options.isEmpty()) {
                p.sendMessage(Msg.err("Du darfst die Rolle dieses Spielers nicht ändern."));
                return;
            }
            // Nächste ranghöhere Rolle, sonst die erste erlaubte.
            Role next = null;
            // For example, with allowed ranks 1, 3 and 5 and a current rank of 2, rank 3 is
            // chosen; with current rank 5 none is higher, so the first option is taken and the
            // cycle wraps.
            for (Role r : options) {
                if (r.rank() > current.rank() && (next == null || r.rank() < next.rank())) next = r;
            }
            if (next == null) next = options.get(0);
            AccessControl.Result r =
                    plugin.access().setRole(a, h.target, h.targetName, next);
            p.sendMessage(r.ok() ? Msg.ok(r.message()) : Msg.err(r.message()));
            fill(h, p);
        }
    }

    private boolean deny(Player p, String node) {
        // Returns true after telling the player when the node is missing, so callers can write if
        // (deny(...)) return.
        if (plugin.access().has(p.getUniqueId(), node)) return false;
        p.sendMessage(Msg.err(Msg.NO_PERMISSION));
        return true;
    }

    // Hilfsfunktionen der Darstellung.

    private static void set(Holder h, int slot, ItemStack item, String action) {
        // The item and its action are stored under the same slot, and a later set on that slot
        // replaces both.
        h.inventory.setItem(slot, item);
        h.actions.put(slot, action);
    }

    private static ItemStack item(Material material, String name, NamedTextColor color, String... lore) {
        ItemStack stack = new ItemStack(material);
        stack.editMeta(meta -> {
            // Name and lore explicitly turn italic off, which the client otherwise applies to
            // custom item text; empty lore strings give blank spacer lines, and lore is set only
            // when at least one line was given.
            meta.displayName(Component.text(name, color).decoration(TextDecoration.ITALIC, false));
            List<Component> lines = new ArrayList<>();
            for (String l : lore) {
                lines.add(Component.text(l, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
            }
            if (!lines.isEmpty()) meta.lore(lines);
        });
        return stack;
    }
}
