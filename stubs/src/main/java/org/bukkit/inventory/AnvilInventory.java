// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** Slot 0 holds the item being renamed. */
public class AnvilInventory extends Inventory {

    public AnvilInventory(ItemStack first) {
        super(null, 3, Component.text("Repair & Name"));
        setItem(0, first);
    }

    public ItemStack getFirstItem() {
        return getItem(0);
    }
}
