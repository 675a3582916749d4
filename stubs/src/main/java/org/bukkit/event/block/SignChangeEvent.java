// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** The lines a player wrote on a sign, before they are placed. */
public class SignChangeEvent extends Event implements Cancellable {

    private final Player player;
    private final List<Component> lines;
    private boolean cancelled;

    public SignChangeEvent(Player player, List<Component> lines) {
        this.player = player;
        this.lines = new ArrayList<>(lines);
    }

    public Player getPlayer() {
        return player;
    }

    public List<Component> lines() {
        return lines;
    }

    public void line(int index, Component line) {
        lines.set(index, line);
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
