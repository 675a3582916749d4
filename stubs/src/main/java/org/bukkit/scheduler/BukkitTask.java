// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
