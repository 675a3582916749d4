/*
 * Formats book pages containing '@' only at signing time and leaves ordinary edits alone. Each
 * marked page goes through the format service under the books module with its own key. Pages
 * without '@', or with an unchanged outcome, keep their original component. Unknown codes from all
 * pages are reported once, if warnings are enabled. A denial on any page stops processing with a
 * message naming that page. Runtime exceptions are logged and the player gets an internal-error
 * message.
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
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Bücher. Seiten mit {@code @}-Signal werden beim Signieren formatiert,
 * nicht beim Schreiben.
 */
public final class BookListener implements Listener {

    private final FormatPlugin plugin;

    public BookListener(FormatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEditBook(PlayerEditBookEvent event) {
        if (!event.isSigning()) {
            return;
        }

        Player player = event.getPlayer();
        BookMeta meta = event.getNewBookMeta();
        List<Component> pages = meta.pages();
        if (pages.isEmpty()) {
            return;
        }

        try {
            List<Component> result = new ArrayList<>(pages.size());
            // The set keeps unknown codes unique in first-seen order, so a code repeated on
            // several pages is listed once.
            Set<String> unknown = new LinkedHashSet<>();
            boolean any = false;

            for (int i = 0; i < pages.size(); i++) {
                // Only the page's plain text reaches the formatter, so a formatted page is rebuilt
                // from text alone.
                String raw = FormatService.plain(pages.get(i));
                if (raw.indexOf('@') < 0) {
                    result.add(pages.get(i));
                    continue;
                }

                FormatService.Outcome o = plugin.service().format(
                        player.getUniqueId(), raw, Module.BOOKS, "book:" + i, false);
                unknown.addAll(o.parse().unknown());

                switch (o.status()) {
                    case FORMATTED -> {
                        result.add(o.component());
                        any = true;
                    }
                    case UNCHANGED -> result.add(pages.get(i));
                    case DENIED -> {
                        player.sendMessage(Msg.err("Seite " + (i + 1) + ": " + o.message()));
                        // Returning here means the event's new meta was never replaced, so pages
                        // formatted earlier are dropped and no unknown-code warning is sent.
                        return;
                    }
                }
            }

            // The meta is replaced only when at least one page was actually formatted.
            if (any) {
                meta.pages(result);
                event.setNewBookMeta(meta);
            }

            if (!unknown.isEmpty() && plugin.settings().warnUnknown()) {
                player.sendMessage(Msg.unknownCodes(new ArrayList<>(unknown)));
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Buch konnte nicht verarbeitet werden: " + e);
            player.sendMessage(Msg.err(Msg.INTERNAL_ERROR));
        }
    }
}
