package de.norlevio.plugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Sperrzeit je Spieler, z. B. damit Meldungen nicht bei jedem Ereignis erneut kommen. */
public final class Cooldown {

    private final long millis;
    /** Zeitpunkt (System.nanoTime) der letzten Freigabe je Spieler. */
    private final Map<UUID, Long> last = new ConcurrentHashMap<>();

    public Cooldown(final long millis) {
        this.millis = millis;
    }

    /** {@code true} höchstens einmal je Sperrzeit und Spieler; merkt sich dann den Zeitpunkt. */
    public boolean ready(final UUID id) {
        final long now = System.nanoTime();
        // Millis become nanos because nanoTime is only compared by difference, which stays correct
        // even if the counter wraps.
        final long window = this.millis * 1_000_000L;
        final boolean[] ok = new boolean[1];
        // compute runs atomically per key, so two threads cannot both get true. The array carries
        // the result out of the lambda.
        this.last.compute(id, (k, prev) -> {
            ok[0] = prev == null || now - prev >= window;
            return ok[0] ? now : prev;
        });
        return ok[0];
    }

    /** Vergisst den Spieler. */
    public void clear(final UUID id) {
        this.last.remove(id);
    }
}
