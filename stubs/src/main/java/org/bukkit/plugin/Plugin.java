// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    String getName();

    boolean isEnabled();

    Logger getLogger();
}
