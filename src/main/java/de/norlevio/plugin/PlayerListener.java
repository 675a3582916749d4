/*
 * Reacts to players joining and leaving. On join it stores the player's current name under their
 * UUID and, for operators while the claim is still open, sends a hint about the console claim
 * code. On quit it clears that player's anvil cooldown.
 */
package de.norlevio.plugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Merkt sich Spielernamen, weist Ops auf einen offenen Claim hin und räumt beim Verlassen auf. */
public final class PlayerListener implements Listener {

    private final FormatPlugin plugin;

    public PlayerListener(FormatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // This runs before the op check, so every join refreshes the stored name, whether or not
        // the player is an operator.
        plugin.access().touchName(p.getUniqueId(), p.getName());
        if (p.isOp() && plugin.claim().isOpen()) {
            p.sendMessage(Msg.info(
                    "Es gibt noch keinen NorleVio-Owner. Den Claim-Code findest du in der "
                            + "Serverkonsole. Dann: /fmt claim <Code>"));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.anvilCooldown().clear(event.getPlayer().getUniqueId());
    }
}
