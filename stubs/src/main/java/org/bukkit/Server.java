// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: loads plug-ins from their plugin.yml, keeps the online players and the
 * commands, and writes everything anyone receives as one line of text.
 */
public class Server {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final File workDir;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print(getName(), message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** @param workDir the folder that holds plugins/; out receives every printed line */
    public Server(File workDir, Consumer<String> out) {
        this.workDir = workDir;
        this.out = out;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public synchronized Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** The online player of exactly that name, ignoring case. */
    public synchronized Player getPlayerExact(String name) {
        for (Player p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public synchronized boolean isOp(UUID id) {
        return ops.contains(id);
    }

    /** Makes the player of that name a server operator, online or not. */
    public synchronized void op(String name) {
        ops.add(Player.offlineId(name));
    }

    /** One line of output. */
    public void log(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    /** What the named receiver gets: "[Name] " and the component in MiniMessage form. */
    public void print(String who, Component message) {
        // Real clients see rendered text; this stub writes MiniMessage markup so tests can match
        // tags and colours.
        log("[" + who + "] " + MINI.serialize(message));
    }

    /** Creates the plug-in named by the loader's plugin.yml, registers its commands and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            yml = new Yaml().load(in);
        }
        PluginMeta meta = new PluginMeta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")));
        JavaPlugin plugin = Class.forName(meta.getMainClass(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((name, props) -> {
                // Only usage is read; aliases and permission entries in plugin.yml are ignored,
                // while Bukkit registers and checks them.
                String usage = props instanceof Map<?, ?> p && p.get("usage") != null ? p.get("usage").toString() : "";
                own.put(name.toString().toLowerCase(Locale.ROOT), new PluginCommand(name.toString(), usage, plugin));
            });
        }
        plugin.init(this, meta, new File(new File(workDir, "plugins"), meta.getName()), loader, own);
        synchronized (this) {
            commands.putAll(own);
            plugins.add(plugin);
        }
        scheduler.callOnMain(() -> pluginManager.enablePlugin(plugin));
        return plugin;
    }

    /** Runs "label args..." for the sender; false when no such command exists or it failed. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand c = command(parts[0]);
        if (c == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"help\" for help."));
            return false;
        }
        return c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The completions for the last word of "label args..." (which may be empty). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand c = command(parts[0]);
        return c == null ? List.of() : c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public synchronized PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** A player logs in; an online player of that name is returned as is. */
    public Player join(String name) {
        Player p;
        synchronized (this) {
            p = getPlayerExact(name);
            if (p != null) {
                return p;
            }
            p = new Player(this, name);
            online.put(p.getUniqueId(), p);
        }
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** A player logs out; false when not online. */
    public boolean quit(String name) {
        Player p = getPlayerExact(name);
        if (p == null) {
            return false;
        }
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        synchronized (this) {
            online.remove(p.getUniqueId());
        }
        return true;
    }

    /** Disables every plug-in on the main thread, then ends it. */
    public void shutdown() {
        List<JavaPlugin> all;
        synchronized (this) {
            all = new ArrayList<>(plugins);
        }
        scheduler.callOnMain(() -> all.forEach(pluginManager::disablePlugin));
        scheduler.shutdown();
    }
}
