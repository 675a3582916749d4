/*
 * Rewrites the anvil result's display name when the rename text contains '@', sending the text
 * through the plugin's format service for the anvil module. A missing or air result, text without
 * '@' and a non-player viewer are all left to vanilla. A formatted, non-blank outcome replaces the
 * result with a renamed copy. A denied outcome sends the player an error, limited per player by a
 * cooldown. Runtime exceptions are only logged, so the prepare event still completes.
 */
package de.norlevio.plugin;

import de.norlevio.core.Module;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Amboss. Formatiert Umbenennungen, die das {@code @}-Signal enthalten.
 */
public final class AnvilListener implements Listener {

    private final FormatPlugin plugin;
    /**
     * The cooldown is keyed by player UUID in onPrepare. A player who keeps changing a denied
     * rename therefore gets at most one error per cooldown window.
     */
    private final Cooldown messageCooldown = new Cooldown(3000);

    public AnvilListener(FormatPlugin plugin) {
        this.plugin = plugin;
    }

    public Cooldown cooldown() {
        return messageCooldown;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepare(PrepareAnvilEvent event) {
        ItemStack result = event.getResult();
        if (result == null || result.getType().isAir()) {
            return; // nicht brauchbar – nicht anfassen
        }

        String rename = event.getView().getRenameText();
        if (rename == null || rename.indexOf('@') < 0) {
            return; // nicht unser Signal – komplett in Ruhe lassen
        }

        if (!(event.getView().getPlayer() instanceof Player player)) {
            return;
        }

        try {
            // Entspricht der Text bereits dem aktuellen Namen des Gegenstands,
            // nicht erneut formatieren.
            ItemStack first = event.getInventory().getFirstItem();
            // Skips formatting when the rename text equals the plain text of the input item's
            // current custom name. This covers a name that is already set and only shown again in
            // the rename box.
            if (first != null && rename.equals(currentPlainName(first))) {
                return;
            }

            FormatService.Outcome o = plugin.service().format(
                    player.getUniqueId(), rename, Module.ANVIL, "anvil", true);

            switch (o.status()) {
                case FORMATTED -> {
                    // If formatting leaves nothing visible, setting it would produce an empty
                    // name, so vanilla's result is kept.
                    if (o.parse().plain().isBlank()) {
                        return;
                    }
                    // The clone keeps the event's original result stack unchanged until setResult
                    // installs the edited copy.
                    ItemStack fixed = result.clone();
                    fixed.editMeta(meta -> meta.displayName(o.component()));
                    event.setResult(fixed);
                }
                case DENIED -> {
                    if (messageCooldown.ready(player.getUniqueId())) {
                        player.sendMessage(Msg.err(o.message()));
                    }
                }
                default -> {
                    // Vanilla-Verhalten bleibt unangetastet.
                }
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Amboss-Umbenennung konnte nicht verarbeitet werden: " + e);
        }
    }

    /**
     * Returns null when there is no meta or no custom name, so the comparison above fails and
     * formatting goes ahead.
     */
    private static String currentPlainName(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        return (meta != null && meta.hasDisplayName())
                ? FormatService.plain(meta.displayName()) : null;
    }
}
