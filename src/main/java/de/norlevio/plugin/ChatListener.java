/*
 * Handles async chat messages containing '@'. A message that is exactly "@h" after trimming, with
 * the help trigger enabled, is cancelled, and help is sent from the main thread. Otherwise, when
 * the chat module is enabled, the text is formatted: a formatted outcome replaces the message, and
 * a denial is reported to the sender. Unknown codes are reported when warnings are enabled, and
 * runtime exceptions are logged rather than thrown.
 */
package de.norlevio.plugin;

import de.norlevio.core.FormatGate;
import de.norlevio.core.Module;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Chat. Nur Nachrichten mit {@code @}-Signal werden angefasst, alles andere
 * bleibt bei Vanilla. {@code @h} zeigt die Hilfe an.
 */
public final class ChatListener implements Listener {

    private final FormatPlugin plugin;

    public ChatListener(FormatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // This cheap check runs first, so most chat messages cost only one plain-text conversion.
        String raw = FormatService.plain(event.message());
        if (raw.indexOf('@') < 0) {
            return; // kein Signal – Vanilla unangetastet
        }

        Player player = event.getPlayer();
        try {
            // @h wird nicht gesendet; die Hilfe wird auf dem Haupt-Thread angezeigt.
            if (plugin.settings().chatHelpTrigger() && raw.trim().equals("@h")) {
                // Cancelling before scheduling stops "@h" from being broadcast, even though the
                // reply comes later from the scheduled task.
                event.setCancelled(true);
                // Both the help-module gate check and the send run inside this task on the main
                // thread, not on the async chat thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    FormatGate.Verdict v = plugin.gate().checkModule(player.getUniqueId(), Module.HELP);
                    if (v.allowed()) {
                        plugin.help().send(player);
                    } else {
                        player.sendMessage(Msg.err(v.message()));
                    }
                });
                return;
            }

            // The help trigger is handled before this check, so "@h" still works when the chat
            // module is disabled.
            if (!plugin.modules().isEnabled(Module.CHAT)) {
                return;
            }

            FormatService.Outcome o = plugin.service().format(
                    player.getUniqueId(), raw, Module.CHAT, "chat", false);

            switch (o.status()) {
                case FORMATTED -> event.message(o.component());
                case DENIED -> player.sendMessage(Msg.err(o.message()));
                default -> {
                    // Vanilla übernimmt.
                }
            }

            // This runs for every outcome, including a denial, so a sender may receive both the
            // error and the unknown-code warning.
            if (!o.parse().unknown().isEmpty() && plugin.settings().warnUnknown()) {
                player.sendMessage(Msg.unknownCodes(o.parse().unknown()));
            }
        } catch (RuntimeException e) {
            // Der Server darf nie an einer Chat-Nachricht verrecken.
            plugin.getLogger().warning("Chat-Nachricht konnte nicht verarbeitet werden: " + e);
        }
    }
}
