// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

/** Numbered slots with an optional holder and a title. */
public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0) {
            throw new IllegalArgumentException("Size must be positive: " + size);
        }
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    /** The stack in the slot itself, or null when the slot is empty. */
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    public Component title() {
        return title;
    }
}
