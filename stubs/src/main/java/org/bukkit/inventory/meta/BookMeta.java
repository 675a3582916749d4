// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class BookMeta extends ItemMeta {

    private List<Component> pages = List.of();

    public List<Component> pages() {
        return pages;
    }

    public BookMeta pages(List<Component> pages) {
        this.pages = List.copyOf(pages);
        return this;
    }

    @Override
    public BookMeta clone() {
        return (BookMeta) super.clone();
    }
}
