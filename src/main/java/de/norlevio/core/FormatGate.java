package de.norlevio.core;

import java.util.Set;
import java.util.UUID;

/**
 * Entscheidet, ob jemand in einem gegebenen Kontext formatieren darf – prüft
 * Modul-Schalter UND Berechtigung. Reine Logik ohne Plattform.
 *
 *  <ul>
 *    <li>{@code source} – Quelle des auslösenden Codes (Buch/Amboss/Itemname/Schild/Chat),
 *        deren Modul zuerst geprüft wird.</li>
 *    <li>{@code features} – richten sich nach ihren Effekt-Modulen.</li>
 *  </ul>
 */
public final class FormatGate {

    public record Verdict(boolean allowed, String message) {
        /**
         * Shared success verdict with an empty message; only denials carry text.
         */
        static final Verdict OK = new Verdict(true, "");
    }

    private final AccessControl access;
    private final ModuleState modules;

    public FormatGate(AccessControl access, ModuleState modules) {
        this.access = access;
        this.modules = modules;
    }

    /** @param source optionale Quelle; ihr Modul wird vor den Features geprüft. */
    public Verdict check(UUID actor, Module source, Set<Feature> features) {
        // A null source skips the source check entirely; only the features' effect modules are
        // checked then.
        if (source != null) {
            Verdict v = checkModule(actor, source);
            if (!v.allowed()) return v;
        }
        // Features are checked in enum declaration order, not set order, so with several blocked
        // features the reported message is always the one declared first.
        for (Feature f : Feature.values()) {
            if (features.contains(f)) {
                Verdict v = checkModule(actor, f.module());
                if (!v.allowed()) return v;
            }
        }
        return Verdict.OK;
    }

    /** Zulassung über ein einzelnes Modul (Schalter + Berechtigung). */
    public Verdict checkModule(UUID actor, Module m) {
        // The module switch is checked before the permission, so a disabled module reports the
        // disabled message even to actors who hold the permission.
        if (!modules.isEnabled(m)) return new Verdict(false, m.disabledMessage());
        if (!access.has(actor, m.permission()))   return new Verdict(false, m.deniedMessage());
        return Verdict.OK;
    }
}
