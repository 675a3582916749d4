package de.norlevio.core;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Speichert, welche Module eingeschaltet sind. Thread-sicher und
 * plattformunabhängig: der gespeicherte Stand wird über {@link #load(Map)}
 * geladen, Änderungen werden über den {@link #onChange}-Hook gemeldet.
 */
public final class ModuleState {

    /**
     * The set is never modified in place. Writers swap in a fresh copy under the lock, so readers
     * see a consistent set without locking.
     */
    private volatile Set<Module> enabled = defaults();
    private volatile Runnable listener = () -> {};

    private static Set<Module> defaults() {
        Set<Module> s = EnumSet.noneOf(Module.class);
        for (Module m : Module.values()) if (m.defaultEnabled()) s.add(m);
        return s;
    }

    public boolean isEnabled(Module m) { return enabled.contains(m); }

    /** Unveränderliche Kopie für UI und Speichern. */
    public Set<Module> snapshot() {
        Set<Module> copy = EnumSet.noneOf(Module.class);
        copy.addAll(enabled);
        return Collections.unmodifiableSet(copy);
    }

    /** Wird bei Änderungen aufgerufen (z. B. um die Konfiguration zu schreiben). */
    public void onChange(Runnable r) { this.listener = (r == null) ? () -> {} : r; }

    /** Schaltet ein Modul um. Benachrichtigt den Listener, wenn sich der Wert geändert hat. */
    public synchronized void set(Module m, boolean on) {
        Set<Module> copy = EnumSet.noneOf(Module.class); copy.addAll(enabled);
        boolean was = copy.contains(m);
        if (on) copy.add(m); else copy.remove(m);
        enabled = copy;
        // The listener runs only on a real change, and it runs inside the lock.
        if (was != on) listener.run();
    }

    /** Setzt alle Module gleichzeitig. */
    public synchronized void setAll(boolean on) {
        Set<Module> copy = EnumSet.noneOf(Module.class);
        if (on) copy.addAll(EnumSet.allOf(Module.class));
        enabled = copy;
        // Notifies the listener unconditionally, even if nothing changed.
        listener.run();
    }

    /** Lädt den gespeicherten Stand; nicht enthaltene Module erben ihren Standard. */
    public synchronized void load(Map<Module, Boolean> values) {
        Set<Module> copy = defaults();
        for (Map.Entry<Module, Boolean> e : values.entrySet()) {
            // A null Boolean value would throw when unboxed. Loading never notifies the listener,
            // so a state just read in is not written back.
            if (e.getValue()) copy.add(e.getKey()); else copy.remove(e.getKey());
        }
        enabled = copy;
    }
}
