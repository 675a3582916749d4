// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.inventory;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** A stack of one material with its meta; AIR has none. */
public class ItemStack implements Cloneable {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = switch (type) {
            case AIR -> null;
            case PLAYER_HEAD -> new SkullMeta();
            case WRITABLE_BOOK, WRITTEN_BOOK -> new BookMeta();
            default -> new ItemMeta();
        };
    }

    public Material getType() {
        return type;
    }

    /** A copy of the meta; changes count only once set back. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        if (this.meta == null) {
            return false;
        }
        this.meta = meta == null ? new ItemStack(type).meta : meta.clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        return editMeta(ItemMeta.class, editor);
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> type, Consumer<? super M> editor) {
        ItemMeta m = getItemMeta();
        if (!type.isInstance(m)) {
            return false;
        }
        editor.accept(type.cast(m));
        return setItemMeta(m);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = getItemMeta();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
