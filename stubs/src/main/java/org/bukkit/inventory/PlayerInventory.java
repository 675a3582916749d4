// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

/** A player's own 36 slots; slot 0 is the main hand. */
public class PlayerInventory extends Inventory {

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, Component.text("Inventory"));
    }

    /** The stack itself, so changes to it stay in the hand; an AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        // The main hand is always slot 0 in this stub; Paper uses the selected hotbar slot.
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
