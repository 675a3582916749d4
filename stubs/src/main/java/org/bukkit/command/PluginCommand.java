// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A command declared in plugin.yml, run by its executor. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name, usage);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException for a disabled plug-in and uses the plug-in itself when
        // no executor is set; this stub answers "Unknown command" instead.
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage(Component.text("Unknown command: " + label, NamedTextColor.RED));
            return false;
        }
        boolean ok;
        try {
            ok = executor.onCommand(sender, this, label, args);
        } catch (RuntimeException e) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
            return false;
        }
        if (!ok && !getUsage().isEmpty()) {
            sender.sendMessage(Component.text(getUsage().replace("<command>", label)));
        }
        return ok;
    }

    /** The completer's list; without one (or when it gives null), the names of online players. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> out = completer == null || !owner.isEnabled()
                ? null : completer.onTabComplete(sender, this, label, args);
        // Bukkit keeps only names starting with the last argument; this stub gives all.
        if (out == null) {
            out = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                out.add(p.getName());
            }
        }
        return out;
    }
}
