// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

/** A book saved by a player; signing when the player signs it. */
public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {

    private BookMeta newMeta;
    private final boolean signing;
    private boolean cancelled;

    public PlayerEditBookEvent(Player player, BookMeta newMeta, boolean signing) {
        super(player);
        this.newMeta = newMeta;
        this.signing = signing;
    }

    /** A copy: changes count only once handed back with {@link #setNewBookMeta}. */
    public BookMeta getNewBookMeta() {
        return newMeta.clone();
    }

    public void setNewBookMeta(BookMeta meta) {
        this.newMeta = meta.clone();
    }

    public boolean isSigning() {
        return signing;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
