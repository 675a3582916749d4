/*
 * Persists the module switches and the access state (roles, default permissions, players) in a
 * YAML file in the plugin data folder, and reads them back. load starts from the config defaults,
 * lays the file's sections over them, and passes the result to ModuleState and AccessControl; a
 * missing file is written at once instead. markDirty and flushNow share the pending task field
 * under the instance lock. markDirty schedules at most one delayed flushNow. flushNow cancels that
 * task, serializes the current state to a temporary sibling file and moves it over the target.
 */
package de.norlevio.plugin;

import de.norlevio.core.AccessControl;
import de.norlevio.core.Module;
import de.norlevio.core.ModuleState;
import de.norlevio.core.Role;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Persistence for module toggles and access rules (roles, role permissions,
 * default permissions, per-player overrides) in an atomically-written
 * {@code data.yml}.
 *
 * Mutations are coalesced: {@link #markDirty()} schedules one flush a few
 * ticks later so a burst of changes results in a single write. Every plugin
 * disable flushes synchronously.
 */
public final class DataStore {

    /** Coalescing window: ~2 seconds at 20 TPS. */
    private static final long SAVE_DELAY_TICKS = 40L;

    private final FormatPlugin plugin;
    private final AccessControl access;
    private final ModuleState modules;
    /**
     * Resolved once in the constructor; flushNow writes the sibling data.yml.tmp first and then
     * moves it onto this path.
     */
    private final File file;

    /** Pending flush task, or {@code null}. */
    private BukkitTask pending;

    /**
     * Only builds the file path; nothing is read from disk until load is called.
     */
    public DataStore(final FormatPlugin plugin, final AccessControl access, final ModuleState modules) {
        this.plugin = plugin;
        this.access = access;
        this.modules = modules;
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    /**
     * Loads persisted state over the config.yml defaults. A missing file is
     * created right away.
     */
    public void load(final Settings settings) {
        // Starts from the config defaults, so a module absent from data.yml keeps its config
        // value: if config enables CHAT and the file lists only another module, CHAT stays
        // enabled.
        final Map<Module, Boolean> moduleValues = new EnumMap<>(Module.class);
        moduleValues.putAll(settings.moduleDefaults());

        // On this path access.load is never called, so the seeded file holds whatever access state
        // AccessControl already had in memory.
        if (!this.file.exists()) {
            // Fresh store: seed it with the config defaults.
            this.modules.load(moduleValues);
            this.flushNow();
            return;
        }

        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.file);
        // Collects warnings from every section and hands the list to access.load; all of them are
        // logged only at the end, each prefixed with the file name.
        final List<String> warnings = new ArrayList<>();

        final ConfigurationSection ms = yaml.getConfigurationSection("modules");
        if (ms != null) {
            for (final String key : ms.getKeys(false)) {
                final Module m = Module.byKey(key);
                // Unknown module keys are dropped; the next flushNow writes only Module.values(),
                // so the stray key disappears from the file.
                if (m == null) {
                    warnings.add("Unbekanntes Modul '" + key + "' ignoriert.");
                    continue;
                }
                // Bukkit's getBoolean yields false for a value that is not a boolean, so a
                // malformed entry turns the module off.
                moduleValues.put(m, ms.getBoolean(key));
            }
        }
        this.modules.load(moduleValues);

        final Map<Role, List<String>> roles = new EnumMap<>(Role.class);
        final ConfigurationSection rs = yaml.getConfigurationSection("roles");
        if (rs != null) {
            for (final String key : rs.getKeys(false)) {
                final Role r = Role.parse(key);
                // OWNER entries are refused like unparseable ones, so the file can never define
                // permissions for the owner role.
                if (r == null || r == Role.OWNER) {
                    warnings.add("Rolle '" + key + "' ignoriert.");
                    continue;
                }
                roles.put(r, rs.getStringList(key));
            }
        }

        // Bukkit returns an empty list when the key is absent, so a file without this key clears
        // the default permissions.
        final List<String> defaults = yaml.getStringList("default-permissions");

        final List<AccessControl.PlayerSnapshot> players = new ArrayList<>();
        final ConfigurationSection ps = yaml.getConfigurationSection("players");
        if (ps != null) {
            for (final String key : ps.getKeys(false)) {
                final UUID id;
                try {
                    id = UUID.fromString(key);
                } catch (final IllegalArgumentException e) {
                    warnings.add("Ungültige UUID '" + key + "' ignoriert.");
                    continue;
                }
                final ConfigurationSection p = ps.getConfigurationSection(key);
                // A player key whose value is a scalar rather than a section is skipped without a
                // warning.
                if (p == null) {
                    continue;
                }
                // A missing role key falls back to "player". Unlike the roles section, OWNER is
                // accepted here, so owners can be restored from the file.
                Role role = Role.parse(p.getString("role", "player"));
                if (role == null) {
                    warnings.add("Spieler " + key + ": unbekannte Rolle -> player");
                    role = Role.PLAYER;
                }
                // The name may be null when the key is absent; flushNow omits null names, so a
                // nameless entry stays nameless across a save.
                players.add(new AccessControl.PlayerSnapshot(id, p.getString("name"), role,
                        p.getStringList("permissions")));
            }
        }

        // Logging happens after this call, so anything access.load adds to the list is printed as
        // well.
        this.access.load(new AccessControl.Snapshot(roles, defaults, players), warnings);
        for (final String w : warnings) {
            this.plugin.getLogger().warning("data.yml: " + w);
        }
    }

    /** Schedules a coalesced flush unless one is already pending. */
    public synchronized void markDirty() {
        // Repeated calls do nothing while a flush is pending. The delay therefore counts from the
        // first change: ten changes within two seconds produce one write, 40 ticks after the
        // first.
        if (this.pending != null) {
            return;
        }
        // The task runs flushNow, which clears pending, so the next change after a write schedules
        // a fresh flush.
        this.pending = this.plugin.getServer().getScheduler()
                .runTaskLater(this.plugin, this::flushNow, SAVE_DELAY_TICKS);
    }

    /** Writes the store now (atomic replace), cancelling any pending flush. */
    public synchronized void flushNow() {
        // An explicit flush, such as on disable, cancels the scheduled one so it does not write
        // again. When the scheduled task itself runs this, clearing the field lets markDirty
        // schedule anew.
        if (this.pending != null) {
            this.pending.cancel();
            this.pending = null;
        }
        try {
            final YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("version", 1);

            final ConfigurationSection ms = yaml.createSection("modules");
            // Every module is written, defaults included, so the file always holds the complete
            // switch state rather than only changes.
            for (final Module m : Module.values()) {
                ms.set(m.key(), this.modules.isEnabled(m));
            }

            final var snap = this.access.snapshot();

            final ConfigurationSection rs = yaml.createSection("roles");
            for (final var e : snap.roles().entrySet()) {
                rs.set(e.getKey().key(), e.getValue());
            }

            yaml.set("default-permissions", snap.defaults());

            final ConfigurationSection ps = yaml.createSection("players");
            for (final var p : snap.players()) {
                final ConfigurationSection s = ps.createSection(p.id().toString());
                if (p.name() != null) {
                    s.set("name", p.name());
                }
                s.set("role", p.role().key());
                s.set("permissions", p.overrides());
            }

            // Recreates the data folder if it was removed while the server was running.
            Files.createDirectories(this.file.getParentFile().toPath());
            final Path target = this.file.toPath();
            final Path tmp = target.resolveSibling("data.yml.tmp");
            // The full text goes to the temporary file first; a failure while writing leaves the
            // existing data.yml untouched.
            Files.writeString(tmp, yaml.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                // On a file system without atomic moves, a plain replace is used as the fallback.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException | RuntimeException e) {
            // Errors are logged rather than thrown, so neither onDisable nor the scheduled task
            // aborts; the in-memory state is kept and the next flush writes it again.
            this.plugin.getLogger().severe("data.yml konnte nicht gespeichert werden: " + e);
        }
    }
}
