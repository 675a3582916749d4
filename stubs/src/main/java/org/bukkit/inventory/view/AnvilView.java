// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.inventory.view;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An open anvil with the text typed into its name field. */
public class AnvilView extends InventoryView {

    private final String renameText;

    public AnvilView(AnvilInventory top, Inventory bottom, HumanEntity player, String renameText) {
        super(top, bottom, player);
        this.renameText = renameText;
    }

    public String getRenameText() {
        return renameText;
    }
}
