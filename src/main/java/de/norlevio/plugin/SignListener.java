/*
 * Formats the text of a sign when a player edits it. Each line that contains '@' goes through the
 * format service under the SIGNS module, and only lines that come back formatted replace what the
 * player wrote. Unknown codes from all lines are gathered and reported once at the end. A denial
 * on any line stops processing and leaves the whole sign as written, and any runtime error is
 * logged and reported to the player as an internal error.
 */
package de.norlevio.plugin;

import de.norlevio.core.Module;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

/** Formatiert die Zeilen eines {@link SignChangeEvent} in einem Lauf. */
public final class SignListener implements Listener {

    private final FormatPlugin plugin;

    public SignListener(FormatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled skips edits that another listener has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        List<Component> lines = event.lines();
        try {
            List<Component> formatted = new ArrayList<>(lines.size());
            Set<String> unknown = new LinkedHashSet<>();
            boolean any = false;
            for (int i = 0; i < lines.size(); i++) {
                String raw = FormatService.plain(lines.get(i));
                // Lines without '@' skip the service and get a null placeholder, so indices in
                // formatted keep matching the sign's line numbers.
                if (raw.indexOf('@') < 0) {
                    formatted.add(null); // unverändert -> original behalten
                    continue;
                }
                FormatService.Outcome o = plugin.service().format(
                        player.getUniqueId(), raw, Module.SIGNS, "sign:" + i, false);
                // Unknown codes are collected before the status check, in first-seen order without
                // duplicates, including those from lines that stay unchanged.
                unknown.addAll(o.parse().unknown());
                switch (o.status()) {
                    case DENIED -> {
                        player.sendMessage(Msg.err(o.message()));
                        return;
                    }
                    case FORMATTED -> {
                        formatted.add(o.component());
                        any = true;
                    }
                    case UNCHANGED -> formatted.add(null);
                    default -> { }
                }
            }
            // Lines are written back only after every line has been checked, so a DENIED status on
            // a later line returns before any earlier formatted line is applied.
            if (any) {
                for (int i = 0; i < formatted.size(); i++) {
                    if (formatted.get(i) != null) event.line(i, formatted.get(i));
                }
            }
            if (!unknown.isEmpty() && plugin.settings().warnUnknown()) {
                player.sendMessage(Msg.unknownCodes(new ArrayList<>(unknown)));
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Schild konnte nicht verarbeitet werden: " + e);
            player.sendMessage(Msg.err(Msg.INTERNAL_ERROR));
        }
    }
}
