// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers listeners and calls their {@link EventHandler} methods. */
public final class PluginManager {

    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here, unlike Bukkit, which also registers non-public
        // @EventHandler methods and refuses listeners of a disabled plug-in.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                registrations.add(new Registration(plugin, listener, m, h));
            }
        }
    }

    /** Calls every handler for the event's type, lowest priority first, in the calling thread. */
    public void callEvent(Event event) {
        List<Registration> matching = registrations.stream()
                .filter(r -> r.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(r -> r.handler().priority()))
                .toList();
        for (Registration r : matching) {
            if (r.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + r.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable and drops the plug-in's listeners. */
    public void disablePlugin(Plugin plugin) {
        // Listeners are dropped before onDisable runs, unlike Bukkit, which unregisters them
        // afterwards and also cancels the plug-in's scheduled tasks.
        registrations.removeIf(r -> r.plugin() == plugin);
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
    }
}
