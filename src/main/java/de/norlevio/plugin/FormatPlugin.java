/*
 * Plugin entry point. onEnable loads the settings, builds the services, restores stored state,
 * then subscribes the store to change events, registers the listeners and binds the fmt command.
 * The other classes reach the shared services through its accessor methods. onDisable writes
 * pending state synchronously.
 */
package de.norlevio.plugin;

import de.norlevio.core.AccessControl;
import de.norlevio.core.FormatGate;
import de.norlevio.core.ModuleState;
import de.norlevio.plugin.menu.AdminMenu;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit facade of NorleVio.
 *
 * <p>Owns the long-lived services (settings, module state, access control,
 * formatting service, storage) and wires them onto the server listeners and the
 * {@code /fmt} command.</p>
 */
public final class FormatPlugin extends JavaPlugin {

    private Settings settings;
    /**
     * Created with the plugin object rather than in onEnable, so these two exist before any
     * service is built.
     */
    private final ModuleState modules = new ModuleState();
    private final AccessControl access = AccessControl.withDefaults();
    private FormatGate gate;
    private FormatService service;
    private DataStore store;
    private HelpBuilder help;
    private ClaimManager claim;
    private AnvilListener anvilListener;
    private AdminMenu menu;

    @Override
    public void onEnable() {
        this.saveDefaultConfig();
        // Settings must exist before store.load, which takes its module defaults from them.
        this.settings = Settings.load(this.getConfig(), this.getLogger());
        this.gate = new FormatGate(this.access, this.modules);
        this.service = new FormatService(this);
        this.help = new HelpBuilder(this);
        this.claim = new ClaimManager(this);
        this.store = new DataStore(this, this.access, this.modules);

        // Storage: config.yml defaults first, then data.yml overrides.
        if (!this.getDataFolder().exists() && !this.getDataFolder().mkdirs()) {
            // A failure is only logged; loading continues, and flushNow creates the directories
            // itself when it writes.
            this.getLogger().warning("Datenordner konnte nicht angelegt werden: " + this.getDataFolder());
        }
        this.store.load(this.settings);
        // Callbacks are wired only after load, so changes made by the load itself are not routed
        // to markDirty.
        this.access.onChange(this.store::markDirty);
        this.modules.onChange(this.store::markDirty);

        // Must be assigned before anything calls anvilCooldown, which reads this field.
        this.anvilListener = new AnvilListener(this);
        this.menu = new AdminMenu(this);

        // Listeners.
        final PluginManager pm = this.getServer().getPluginManager();
        pm.registerEvents(new BookListener(this), this);
        pm.registerEvents(this.anvilListener, this);
        pm.registerEvents(new SignListener(this), this);
        pm.registerEvents(new ChatListener(this), this);
        pm.registerEvents(new PlayerListener(this), this);
        pm.registerEvents(this.menu, this);

        final Commands commands = new Commands(this);
        final PluginCommand cmd = this.getCommand("fmt");
        if (cmd == null) {
            // Without the command the plugin is unusable; disable it.
            this.getLogger().severe("Befehl 'fmt' fehlt in der plugin.yml - Plugin wird deaktiviert.");
            // Bukkit's disablePlugin calls onDisable, so the state just loaded is flushed before
            // the plugin stops.
            this.getServer().getPluginManager().disablePlugin(this);
            return;
        }
        cmd.setExecutor(commands);
        cmd.setTabCompleter(commands);

        this.claim.announceIfNeeded();

        this.getLogger().info("NorleVio " + this.getPluginMeta().getVersion() + " aktiv.");
    }

    @Override
    public void onDisable() {
        // store is still null when onEnable failed before constructing it; there is then nothing
        // to write.
        if (this.store != null) {
            this.store.flushNow();
        }
    }

    /** Reloads config.yml into the settings. */
    public void reloadSettings() {
        // Only config.yml is reread. Module switches and access rules stay as they are, and
        // holders of the old Settings object keep seeing its values; code that calls settings()
        // gets the new one.
        this.reloadConfig();
        this.settings = Settings.load(this.getConfig(), this.getLogger());
    }

    public Settings settings() {
        return this.settings;
    }

    public ModuleState modules() {
        return this.modules;
    }

    public AccessControl access() {
        return this.access;
    }

    public FormatGate gate() {
        return this.gate;
    }

    public FormatService service() {
        return this.service;
    }

    public HelpBuilder help() {
        return this.help;
    }

    public ClaimManager claim() {
        return this.claim;
    }

    public DataStore store() {
        return this.store;
    }

    public AdminMenu menu() {
        return this.menu;
    }

    /**
     * Relies on onEnable having assigned anvilListener; before that, this call dereferences null.
     */
    public Cooldown anvilCooldown() {
        return this.anvilListener.cooldown();
    }
}
