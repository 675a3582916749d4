// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit;

public enum Material {
    AIR, STICK, DIAMOND_SWORD, WRITABLE_BOOK, WRITTEN_BOOK,
    ARROW, BARRIER, GRAY_DYE, LEVER, LIGHT_GRAY_CONCRETE, LIME_CONCRETE, LIME_DYE, NAME_TAG,
    PLAYER_HEAD, RED_CONCRETE;

    public boolean isAir() {
        return this == AIR;
    }
}
