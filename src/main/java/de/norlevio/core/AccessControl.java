/*
 * Keeps an in-memory permission model of per-role permission sets, a shared set of default
 * permissions and per-player entries holding a name, a role and ALLOW/DENY overrides, and answers
 * access checks against it. Every decision runs through explain, which has, holdsAll and the
 * management checks all reuse, so changing its order changes every result. Management methods
 * check the actor's own rights and rank, change the state, drop player entries that no longer hold
 * anything and then run the change listener. snapshot and load turn the whole state into plain
 * lists and back again, and every public method that reads or changes the maps is synchronized on
 * the instance.
 */
package de.norlevio.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Verwaltung von Spielern, Rollen, Rollenrechten, Standardrechten und
 * Spieler-Overrides.
 *
 * <p>
 * <b>Auswertung von {@link #has}:</b> <ol>
 * <li>Die Konsole ({@code id == null}) immer erlaubt.</li>
 * <li>{@link Role#OWNER} immer erlaubt (Recht {@code *}).</li> <li>Der
 * spezifischste passende Spieler-Override entscheidet. Bei mehreren passenden
 * Overrides gleicher Spezifität gewinnt {@code DENY}.</li> <li>Besitzt die
 * Rolle des Spielers ein passendes Recht, ist sie erlaubt.</li> <li>Passt ein
 * Standardrecht, ist sie erlaubt.</li> <li>Sonst verweigert
 * (Default-Deny).</li> </ol>
 */
public final class AccessControl {

    /**
     * Ergebnis einer verwaltenden Operation.
     */
    public record Result(boolean ok, String message) {

        public static Result ok(String m) {
            return new Result(true, m);
        }

        public static Result fail(String m) {
            return new Result(false, m);
        }
    }

    /**
     * Interner Spielerdatensatz.
     */
    public static final class PlayerEntry {

        /**
         * Stays null until a non-blank name is supplied; cleanup only removes entries whose name
         * is still null.
         */
        String name;
        Role role = Role.PLAYER;
        /**
         * Keys are normalized patterns, and values are only ALLOW or DENY, because setPermission
         * removes the key for INHERIT and load rejects INHERIT lines.
         */
        final Map<String, Decision> overrides = new LinkedHashMap<>();
    }

    /**
     * Snapshot eines Spielers für Persistenz.
     */
    public record PlayerSnapshot(
            UUID id,
            String name,
            Role role,
            List<String> overrides) {
    }

    /**
     * Vollständiger Rechte-Snapshot.
     */
    public record Snapshot(
            Map<Role, List<String>> roles,
            List<String> defaults,
            List<PlayerSnapshot> players) {
    }

    /**
     * Holds one mutable set per role, created in the constructor, so rolePerms.get never returns
     * null for any role.
     */
    private final Map<Role, Set<String>> rolePerms = new EnumMap<>(Role.class);
    private final Set<String> defaults = new LinkedHashSet<>();
    /**
     * Insertion order is kept, so snapshot, staff and findByName all walk players in the order
     * they were first added.
     */
    private final Map<UUID, PlayerEntry> players = new LinkedHashMap<>();
    /**
     * Volatile so onChange can swap the listener without taking the instance lock; the no-op
     * default lets changed() run it without a null check.
     */
    private volatile Runnable listener = () -> { };

    public AccessControl() {
        // Creates a set for OWNER as well, although explain returns for owners before reading any
        // role set.
        for (Role r : Role.values()) {
            rolePerms.put(r, new LinkedHashSet<>());
        }
    }

    /**
     * Erzeugt eine Instanz mit den vordefinierten Standardrechten.
     */
    public static AccessControl withDefaults() {
        AccessControl a = new AccessControl();
        a.applyDefaultPermissions();
        return a;
    }

    /**
     * Setzt die vordefinierten Standardrechte und Rollenrechte.
     */
    public synchronized void applyDefaultPermissions() {
        // Clears before adding, so a repeated call resets any runtime edits instead of merging
        // with them.
        defaults.clear();
        defaults.addAll(List.of(
                "format.books",
                "format.colors",
                "command.help",
                "command.colors",
                "command.format"));
        // PLAYER's set stays empty after this, so plain players get only the defaults and their
        // own overrides.
        for (Role r : Role.values()) {
            rolePerms.get(r).clear();
        }
        rolePerms.get(Role.MODERATOR).addAll(List.of(
                "format.*",
                "command.help",
                "command.colors",
                "command.format",
                "admin.moderate"));
        rolePerms.get(Role.ADMIN).addAll(List.of(
                "format.*",
                "command.help",
                "command.colors",
                "command.format",
                "command.config",
                "command.roles",
                "command.permissions",
                "admin.config",
                "admin.roles",
                "admin.permissions",
                "admin.moderate"));
    }

    /**
     * Setzt einen Änderungs-Listener.
     */
    public void onChange(Runnable r) {
        // Replaces null with a no-op, so changed() can always call run directly.
        this.listener = r == null ? () -> { } : r;
    }

    // ---------------------------------------------------------------- Abfragen
    /**
     * Aktuelle Rolle eines Spielers; unbekannte Spieler sind
     * {@link Role#PLAYER}, {@code null} (Konsole) ist {@link Role#OWNER}.
     */
    public synchronized Role roleOf(UUID id) {
        // The console counts as OWNER here, which is what lets it pass the owner branch in
        // checkSetRole.
        if (id == null) {
            return Role.OWNER;
        }
        PlayerEntry e = players.get(id);
        return e == null ? Role.PLAYER : e.role;
    }

    public synchronized boolean hasOwner() {
        return ownerCount() > 0;
    }

    /**
     * Counts stored entries only, so the console never counts as an owner.
     */
    public synchronized int ownerCount() {
        int c = 0;
        for (PlayerEntry e : players.values()) {
            if (e.role == Role.OWNER) {
                c++;
            }
        }
        return c;
    }

    /**
     * Kernabfrage der Zugriffssteuerung.
     */
    public synchronized boolean has(UUID id, String node) {
        return explain(id, node).allowed();
    }

    /**
     * Ergebnis einer Berechtigungsauswertung für Administratoren.
     */
    public record Explanation(boolean allowed, String reason) {
    }

    /**
     * Liefert die Entscheidung und deren Ursache.
     */
    public synchronized Explanation explain(UUID id, String node) {
        // A null id is the console, which is allowed before any lookup.
        if (id == null) {
            return new Explanation(true, "Konsole");
        }
        PlayerEntry e = players.get(id);
        // An unknown player is judged as PLAYER and has no overrides to check.
        Role role = e == null ? Role.PLAYER : e.role;
        if (role == Role.OWNER) {
            return new Explanation(true, "Owner (*)");
        }
        if (e != null) {
            Decision best = null;
            String bestPattern = null;
            // Starts below any non-negative specificity, so the first matching override is always
            // taken.
            int bestSpec = -1;
            for (Map.Entry<String, Decision> o : e.overrides.entrySet()) {
                if (o.getValue() == Decision.INHERIT
                        || !Permissions.matches(o.getKey(), node)) {
                    continue;
                }
                int spec = Permissions.specificity(o.getKey());
                // On equal specificity a DENY replaces the current best, but an ALLOW does not. So
                // DENY wins in either order: ALLOW then DENY at the same level lets DENY replace
                // it, while DENY then ALLOW leaves DENY in place.
                if (spec > bestSpec
                        || (spec == bestSpec && o.getValue() == Decision.DENY)) {
                    bestSpec = spec;
                    best = o.getValue();
                    bestPattern = o.getKey();
                }
            }
            // A matching override ends the evaluation, so a DENY beats any role or default grant,
            // and an ALLOW grants a node that neither role nor defaults hold.
            if (best != null) {
                return new Explanation(best == Decision.ALLOW,
                        "Spieler-" + best.name() + " (" + bestPattern + ")");
            }
        }
        // Role permissions and defaults can only grant. The first match in insertion order only
        // decides which pattern the reason text names.
        for (String p : rolePerms.get(role)) {
            if (Permissions.matches(p, node)) {
                return new Explanation(true, "Rolle " + role.key() + " (" + p + ")");
            }
        }
        for (String p : defaults) {
            if (Permissions.matches(p, node)) {
                return new Explanation(true, "Standard (" + p + ")");
            }
        }
        return new Explanation(false, "nicht erlaubt (Default-Deny)");
    }

    /**
     * Eine Rechtevergabe ist erlaubt, wenn der Aufrufer alle Rechte besitzt, die
     * durch das vergebene Muster wirksam werden.
     */
    private boolean holdsAll(UUID actor, String pattern) {
        if (actor == null) {
            return true; // Konsole darf alles.
        }
        // The pattern is expanded into the concrete nodes it covers. A pattern that expands to
        // nothing is refused, so a player can only grant patterns whose every node they hold.
        List<String> nodes = Permissions.expand(pattern);
        if (nodes.isEmpty()) {
            return false;
        }
        // For example, granting a wildcard such as format.* needs has to be true for each node it
        // expands to, not only for the wildcard.
        for (String n : nodes) {
            if (!has(actor, n)) {
                return false;
            }
        }
        // Granting the full wildcard also requires the actor to be an owner, even when every
        // expanded node is held.
        return pattern.equals(Permissions.ALL) ? roleOf(actor) == Role.OWNER : true;
    }

    /**
     * Roher Override fuer ein bereits normalisiertes Recht.
     */
    public synchronized Decision overrideOf(UUID id, String node) {
        PlayerEntry e = players.get(id);
        if (e == null) {
            return Decision.INHERIT;
        }
        // This is an exact key lookup with no wildcard matching, so the node must already be in
        // the normalized form used as the key.
        Decision d = e.overrides.get(node);
        return d == null ? Decision.INHERIT : d;
    }

    public synchronized Map<String, Decision> overridesOf(UUID id) {
        PlayerEntry e = players.get(id);
        // Returns a copy, or an immutable empty map for unknown players, so callers cannot change
        // the stored overrides.
        return e == null ? Map.of() : new LinkedHashMap<>(e.overrides);
    }

    public synchronized Set<String> rolePermissions(Role r) {
        return new LinkedHashSet<>(rolePerms.get(r));
    }

    public synchronized Set<String> defaultPermissions() {
        return new LinkedHashSet<>(defaults);
    }

    /**
     * Sucht einen bekannten Spieler per Name (ohne Groß-/Kleinschreibung).
     */
    public synchronized UUID findByName(String name) {
        if (name == null) {
            return null;
        }
        // Scans linearly and returns the earliest inserted match, so if two entries share a name
        // case-insensitively, the older one wins.
        for (Map.Entry<UUID, PlayerEntry> e : players.entrySet()) {
            if (e.getValue().name != null
                    && e.getValue().name.equalsIgnoreCase(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    public synchronized String nameOf(UUID id) {
        PlayerEntry e = players.get(id);
        return e == null ? null : e.name;
    }

    /**
     * Alle Nicht-Spieler-Rollen (Owner, Admin, Moderator).
     */
    public synchronized Map<UUID, Role> staff() {
        Map<UUID, Role> out = new LinkedHashMap<>();
        for (Map.Entry<UUID, PlayerEntry> e : players.entrySet()) {
            // Only stored entries are listed, so the console never appears.
            if (e.getValue().role != Role.PLAYER) {
                out.put(e.getKey(), e.getValue().role);
            }
        }
        return out;
    }

    // --------------------------------------------------------------- Verwaltung
    /**
     * Owner beansprucht Super-Rechte (nur solange kein Owner existiert).
     */
    public synchronized Result claimOwner(UUID id, String name) {
        if (id == null) {
            return Result.fail("Die Konsole braucht keinen Claim.");
        }
        // Any existing owner blocks the claim, so this works only once until all owners are gone.
        if (hasOwner()) {
            return Result.fail("Es existiert bereits ein Owner.");
        }
        // Creates the entry if needed and stores the name when it is not blank.
        PlayerEntry e = entry(id, name);
        e.role = Role.OWNER;
        changed();
        return Result.ok("Du bist jetzt Owner.");
    }

    /**
     * Aktualisiert den gespeicherten Namen eines bekannten Spielers.
     */
    public synchronized void touchName(UUID id, String name) {
        PlayerEntry e = players.get(id);
        // Unknown players are not created here, and the listener runs only when the stored name
        // actually changes.
        if (e != null && name != null && !name.equals(e.name)) {
            e.name = name;
            changed();
        }
    }

    /**
     * Prüft, ob eine Rollenänderung erlaubt wäre, ohne sie durchzuführen. Mit
     * {@code actor == null} als Konsolenkontext.
     */
    public synchronized Result checkSetRole(UUID actor, UUID target, Role newRole) {
        if (target == null) {
            return Result.fail("Ungültiger Spieler.");
        }
        if (newRole == null) {
            return Result.fail("Unbekannte Rolle. Erlaubt: player, moderator, admin, owner.");
        }
        Role current = roleOf(target);

        // Aufrufendes Spielerkonto muss rollenberechtigt sein.
        if (actor != null) {
            if (!has(actor, "admin.roles")) {
                return Result.fail("Du hast keine Berechtigung, Rollen zu ändern.");
            }
            if (actor.equals(target)) {
                return Result.fail("Du kannst deine eigene Rolle nicht ändern.");
            }
        }

        // roleOf(null) yields OWNER, so the console passes the owner branch below.
        Role actorRole = roleOf(actor);
        if (newRole == Role.OWNER || current == Role.OWNER) {
            // Owner-Rolle vergeben oder entziehen: nur durch einen Owner oder
            // die Konsole.
            if (actorRole != Role.OWNER) {
                return Result.fail("Nur ein Owner darf die Owner-Rolle vergeben oder entziehen.");
            }
            // Stops removal of the last owner even by the console. With two owners, one may be
            // demoted; with one, the demotion fails.
            if (current == Role.OWNER && newRole != Role.OWNER && ownerCount() <= 1) {
                return Result.fail("Der letzte Owner kann nicht entfernt werden. "
                        + "Ernenne zuerst einen weiteren Owner.");
            }
        } else if (actor != null) {
            // Nur Rollen strikt unterhalb der eigenen dürfen geändert und
            // vergeben werden.
            if (actorRole.rank() <= current.rank()) {
                return Result.fail("Du darfst die Rolle eines Spielers mit gleichem oder höherem Rang nicht ändern.");
            }
            if (actorRole.rank() <= newRole.rank()) {
                return Result.fail("Du darfst nur Rollen vergeben, die unter deiner eigenen liegen.");
            }
        }
        return Result.ok("");
    }

    /**
     * Weist dem Spieler eine Rolle zu.
     *
     * @param actor Aufrufender Spieler, {@code null} für die Konsole.
     * @param target Ziel-UUID.
     * @param targetName Aktueller Name, kann {@code null} sein.
     * @param newRole Neue Rolle.
     */
    public synchronized Result setRole(UUID actor, UUID target, String targetName,
            Role newRole) {
        Result check = checkSetRole(actor, target, newRole);
        if (!check.ok()) {
            return check;
        }
        // Setting the role the target already has succeeds without creating an entry or running
        // the listener.
        if (roleOf(target) == newRole) {
            return Result.ok(displayName(target, targetName) + " hat die Rolle bereits.");
        }
        PlayerEntry e = entry(target, targetName);
        e.role = newRole;
        // Demoting an unnamed player with no overrides to PLAYER removes the record entirely.
        cleanup(target);
        changed();
        return Result.ok(displayName(target, targetName) + " ist jetzt " + newRole.title() + ".");
    }

    /**
     * Rollen, die aktuell zugewiesen werden dürfen.
     */
    public synchronized List<Role> assignableRoles(UUID actor, UUID target) {
        List<Role> out = new ArrayList<>();
        // Roles come out in declaration order of Role.values(), and the target's current role
        // appears whenever checkSetRole would allow setting it.
        for (Role r : Role.values()) {
            if (checkSetRole(actor, target, r).ok()) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Setzt einen rohen Spieler-Override.
     */
    public synchronized Result setPermission(UUID actor, UUID target, String targetName,
            String nodeInput, Decision d) {
        if (target == null) {
            return Result.fail("Ungültiger Spieler.");
        }
        if (d == null) {
            return Result.fail("Unbekannte Aktion. Erlaubt: allow, deny, inherit.");
        }
        // Normalization returns null for input it does not accept, which is reported as an unknown
        // permission.
        String node = Permissions.normalize(nodeInput);
        if (node == null) {
            return Result.fail("Unbekannte Permission: " + nodeInput);
        }
        if (node.equals(Permissions.ALL)) {
            return Result.fail("Das Recht '*' gibt es nur über die Rolle Owner.");
        }
        Role targetRole = roleOf(target);
        // Owners are rejected before the actor checks, so even the console cannot set an owner
        // override.
        if (targetRole == Role.OWNER) {
            return Result.fail("Owner besitzen immer alle Rechte und können nicht eingeschränkt werden.");
        }
        if (actor != null) {
            if (!has(actor, "admin.permissions")) {
                return Result.fail("Du hast keine Berechtigung, Rechte zu verwalten.");
            }
            if (actor.equals(target)) {
                return Result.fail("Du kannst deine eigenen Rechte nicht ändern.");
            }
            // The actor's rank must be strictly above the target's; equal ranks are refused.
            if (roleOf(actor).rank() <= targetRole.rank()) {
                return Result.fail("Du darfst die Rechte von Spielern mit gleichem oder höherem Rang nicht ändern.");
            }
            // Only ALLOW goes through holdsAll, so a DENY or INHERIT needs only admin.permissions
            // and a higher rank.
            if (d == Decision.ALLOW && !holdsAll(actor, node)) {
                return Result.fail("Du kannst nur Rechte vergeben, die du selbst besitzt: " + node);
            }
        }
        PlayerEntry e = entry(target, targetName);
        // INHERIT is stored as a missing key rather than as a value.
        if (d == Decision.INHERIT) {
            e.overrides.remove(node);
        } else {
            e.overrides.put(node, d);
        }
        cleanup(target);
        // The listener runs even when nothing changed, for example INHERIT on a node that had no
        // override.
        changed();
        return Result.ok(displayName(target, targetName) + ": " + node + " = " + d.name());
    }

    /**
     * Verändert ein Recht einer Rolle.
     */
    public synchronized Result setRolePermission(UUID actor, Role role,
            String nodeInput, boolean add) {
        // Normalization happens first, so bad input is reported as unknown even for the owner
        // role.
        String node = Permissions.normalize(nodeInput);
        if (node == null) {
            return Result.fail("Unbekannte Permission: " + nodeInput);
        }
        if (role == Role.OWNER) {
            return Result.fail("Die Owner-Rolle besitzt immer alle Rechte (*) und ist nicht änderbar.");
        }
        if (node.equals(Permissions.ALL)) {
            return Result.fail("Das Recht '*' ist nur der Rolle Owner vorbehalten.");
        }
        if (actor != null) {
            if (!has(actor, "admin.permissions")) {
                return Result.fail("Du hast keine Berechtigung, Rechte zu verwalten.");
            }
            // Only roles strictly below the actor's own rank may be edited.
            if (roleOf(actor).rank() <= role.rank()) {
                return Result.fail("Du darfst nur Rollen unter deiner eigenen ändern.");
            }
            if (add && !holdsAll(actor, node)) {
                return Result.fail("Du kannst nur Rechte vergeben, die du selbst besitzt: " + node);
            }
        }
        // Set add and remove return whether the set changed, so the listener runs only on a real
        // change, although the message reports success either way.
        boolean did = add ? rolePerms.get(role).add(node) : rolePerms.get(role).remove(node);
        if (did) {
            changed();
        }
        return Result.ok("Rolle " + role.title() + ": " + node
                + (add ? " hinzugefügt." : " entfernt."));
    }

    /**
     * Verändert ein Standardrecht.
     */
    public synchronized Result setDefaultPermission(UUID actor, String nodeInput,
            boolean add) {
        String node = Permissions.normalize(nodeInput);
        if (node == null) {
            return Result.fail("Unbekannte Permission: " + nodeInput);
        }
        if (node.equals(Permissions.ALL)) {
            return Result.fail("Das Recht '*' ist nur der Rolle Owner vorbehalten.");
        }
        // Unlike role and player edits, default permissions have no rank check; a player needs
        // admin.permissions, and for adds holdsAll must also pass.
        if (actor != null) {
            if (!has(actor, "admin.permissions")) {
                return Result.fail("Du hast keine Berechtigung, Rechte zu verwalten.");
            }
            if (add && !holdsAll(actor, node)) {
                return Result.fail("Du kannst nur Rechte vergeben, die du selbst besitzt: " + node);
            }
        }
        boolean did = add ? defaults.add(node) : defaults.remove(node);
        if (did) {
            changed();
        }
        return Result.ok("Standardrechte: " + node + (add ? " hinzugefügt." : " entfernt."));
    }

    // -------------------------------------------------------------- Persistenz
    /**
     * Erzeugt einen vollständigen Snapshot der Rechteverwaltung.
     */
    public synchronized Snapshot snapshot() {
        Map<Role, List<String>> roles = new EnumMap<>(Role.class);
        for (Role r : Role.values()) {
            if (r == Role.OWNER) {
                // Owner rights are never stored, and load also skips any OWNER key.
                continue; // Owner ist immer *, nicht gespeichert.
            }
            roles.put(r, new ArrayList<>(rolePerms.get(r)));
        }
        List<PlayerSnapshot> ps = new ArrayList<>();
        for (Map.Entry<UUID, PlayerEntry> e : players.entrySet()) {
            List<String> ov = new ArrayList<>();
            for (Map.Entry<String, Decision> o : e.getValue().overrides.entrySet()) {
                // Each override becomes "DECISION pattern", for example "DENY format.colors",
                // which load splits back on whitespace.
                ov.add(o.getValue().name() + " " + o.getKey());
            }
            ps.add(new PlayerSnapshot(e.getKey(), e.getValue().name, e.getValue().role, ov));
        }
        return new Snapshot(roles, new ArrayList<>(defaults), ps);
    }

    /**
     * Lädt einen Snapshot robust. Ungültige Permissions werden ignoriert und als
     * Warnung gemeldet.
     */
    public synchronized void load(Snapshot snap, List<String> warnings) {
        // Everything is cleared first, so loading replaces the state rather than merging, and the
        // listener is not run.
        players.clear();
        defaults.clear();
        for (Role r : Role.values()) {
            rolePerms.get(r).clear();
        }

        for (Map.Entry<Role, List<String>> e : snap.roles().entrySet()) {
            if (e.getKey() == Role.OWNER) {
                continue;
            }
            for (String raw : e.getValue()) {
                String n = Permissions.normalize(raw);
                // The full wildcard is rejected here just as in the setters, so a saved file
                // cannot give a role '*'.
                if (n == null || n.equals(Permissions.ALL)) {
                    warnings.add("Rolle " + e.getKey().key() + ": ungültiges Recht '" + raw + "' ignoriert.");
                } else {
                    rolePerms.get(e.getKey()).add(n);
                }
            }
        }
        for (String raw : snap.defaults()) {
            String n = Permissions.normalize(raw);
            if (n == null || n.equals(Permissions.ALL)) {
                warnings.add("Standardrechte: ungültiges Recht '" + raw + "' ignoriert.");
            } else {
                defaults.add(n);
            }
        }
        for (PlayerSnapshot p : snap.players()) {
            PlayerEntry e = new PlayerEntry();
            e.name = p.name();
            e.role = p.role() == null ? Role.PLAYER : p.role();
            for (String line : p.overrides()) {
                // A line must split into exactly two tokens: "ALLOW format.*" is accepted, while a
                // lone "ALLOW" or a line with extra tokens is reported as a warning.
                String[] parts = line.trim().split("\\s+");
                Decision d = parts.length == 2 ? Decision.parse(parts[0]) : null;
                String n = parts.length == 2 ? Permissions.normalize(parts[1]) : null;
                // INHERIT lines are rejected because an override is never stored as INHERIT.
                if (d == null || n == null || n.equals(Permissions.ALL) || d == Decision.INHERIT) {
                    warnings.add("Spieler " + p.id() + ": ungültiger Eintrag '" + line
                            + "' ignoriert.");
                } else {
                    e.overrides.put(n, d);
                }
            }
            // Loaded entries skip cleanup, so even empty PLAYER entries are kept. A repeated id
            // replaces the earlier entry.
            players.put(p.id(), e);
        }
    }

    // --------------------------------------------------------------- Helfer
    private PlayerEntry entry(UUID id, String name) {
        // Creates the entry on first use. A blank or null name leaves any stored name as it was.
        PlayerEntry e = players.computeIfAbsent(id, k -> new PlayerEntry());
        if (name != null && !name.isBlank()) {
            e.name = name;
        }
        return e;
    }

    private void cleanup(UUID id) {
        PlayerEntry e = players.get(id);
        // An entry is dropped only when it holds nothing: PLAYER role, no overrides and no name.
        if (e != null && e.role == Role.PLAYER && e.overrides.isEmpty() && e.name == null) {
            players.remove(id);
        }
    }

    /**
     * Prefers the given name, then the stored name, then the UUID string.
     */
    private String displayName(UUID id, String name) {
        if (name != null && !name.isBlank()) {
            return name;
        }
        String n = nameOf(id);
        return n != null ? n : id.toString();
    }

    private void changed() {
        // Runs on the calling thread while the instance lock is held, so the listener is called
        // inside the synchronized method that made the change.
        listener.run();
    }

    /**
     * Ob ein String ein gültiges Spielernamen-Format besitzt.
     */
    public static boolean isValidPlayerName(String s) {
        // Accepts 1 to 32 ASCII letters, digits, underscores or dots. "Max.99" passes, but
        // "Max-99" fails on the hyphen.
        if (s == null || s.isEmpty() || s.length() > 32) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '.';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    static String lower(String s) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale is, for example with
        // the Turkish dotted and dotless i.
        return s.toLowerCase(Locale.ROOT);
    }
}
