// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
