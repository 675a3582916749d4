// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** An online player of an offline-mode server: the UUID follows from the name. */
public class Player implements HumanEntity, OfflinePlayer, CommandSender, InventoryHolder {

    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private volatile InventoryView open;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
    }

    /** The UUID an offline-mode server gives this name, the same on every start. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, message);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        open = new InventoryView(top, inventory, this);
        return open;
    }

    @Override
    public void closeInventory() {
        open = null;
    }

    @Override
    public InventoryView getOpenInventory() {
        // Null when nothing is open here; Paper instead returns the player's own inventory view
        // and never null.
        return open;
    }
}
