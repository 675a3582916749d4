/*
 * Runs three fixed groups of checks without starting a game server: the format parser, the
 * access-control rules with the format gate, and the snapshot/load round trip. run creates a fresh
 * instance and calls parserTests, then permissionTests, then persistenceTests. Every assertion
 * goes through check, which either counts a pass or records the check's name as a failure. run
 * then prints a summary and the failure names and returns the failure count, which main turns into
 * the process exit status. Each group builds its own parser, AccessControl and ModuleState
 * objects, so the groups share only the two counters.
 */
package de.norlevio.selftest;

import de.norlevio.core.AccessControl;
import de.norlevio.core.Codes;
import de.norlevio.core.Decision;
import de.norlevio.core.Feature;
import de.norlevio.core.FormatGate;
import de.norlevio.core.FormatParser;
import de.norlevio.core.Module;
import de.norlevio.core.ModuleState;
import de.norlevio.core.Palettes;
import de.norlevio.core.ParseResult;
import de.norlevio.core.ParserOptions;
import de.norlevio.core.Permissions;
import de.norlevio.core.Role;
import de.norlevio.core.Segment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Eingebaute Selbsttests fuer Parser, Berechtigungen und Persistenz
 * — laufen ohne Minecraft.
 *
 * Exitcode 0 bei vollem Erfolg, 1 bei Fehlern.
 */
public final class SelfTests {

    /**
     * The counters live on the instance, and run creates a new instance for every call, so two
     * runs never add up their results.
     */
    private int passed;
    private final List<String> failures = new ArrayList<>();

    /**
     * Returns the number of failed checks, not the passes. The sink receives whole lines, so any
     * line consumer such as a logger can replace standard output.
     */
    public static int run(Consumer<String> out) {
        SelfTests t = new SelfTests();
        t.parserTests();
        t.permissionTests();
        t.persistenceTests();
        // The summary comes first, then one indented line per failure name, in the order the
        // checks ran.
        out.accept("Selbsttest: " + t.passed + " bestanden, " + t.failures.size() + " fehlgeschlagen.");
        for (String f : t.failures) out.accept("  FEHLER: " + f);
        return t.failures.size();
    }

    public static void main(String[] args) {
        int failed = run(System.out::println);
        // Any nonzero count collapses to exit code 1. Three failures still exit with 1, so the
        // exact count is only visible in the printed summary.
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * The name is kept only on failure, so it should say what was expected; passes are counted
     * anonymously.
     */
    private void check(String name, boolean ok) {
        if (ok) passed++;
        else failures.add(name);
    }

    // ------------------------------------------------------- Parser/Renderer

    private FormatParser parser(ParserOptions.BoldMode mode) {
        // A new parser is built on every call from the default options with only the bold mode
        // swapped. Nothing held inside a parser instance can carry over from one parse to the
        // next.
        return new FormatParser(ParserOptions.defaults().withBoldMode(mode));
    }

    private ParseResult parse(String s) {
        // GRADED is the bold mode for most parser checks; the second argument is just a source
        // label passed through to parse.
        return parser(ParserOptions.BoldMode.GRADED).parse(s, "test");
    }

    /**
     * NATIVE is used only where a check expects the whole run to be bold instead of a graded
     * prefix.
     */
    private ParseResult parseNative(String s) {
        return parser(ParserOptions.BoldMode.NATIVE).parse(s, "test");
    }

    /**
     * Scans UTF-16 chars: a high surrogate must be immediately followed by a low surrogate, and
     * the pair is skipped as one unit. A low surrogate met on its own fails. For example a string
     * ending in a lone high surrogate returns false, and the empty string returns true.
     */
    private static boolean noBrokenSurrogates(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= s.length() || !Character.isLowSurrogate(s.charAt(i + 1))) return false;
                i++;
            } else if (Character.isLowSurrogate(c)) {
                return false;
            }
        }
        return true;
    }

    private void parserTests() {
        ParseResult r;

        // Grundfarben
        r = parse("@rHallo");
        // The code prefix must vanish from the text and its colour must apply to the single
        // remaining segment.
        check("@rHallo -> 1 Segment rot",
                r.segments().size() == 1 && r.segments().get(0).rgb() == 0xFF5555
                        && r.segments().get(0).text().equals("Hallo"));

        // The space before the second code stays at the end of the first segment; the boundary
        // falls exactly where the next code starts.
        r = parse("@rHallo @geFreund");
        check("@rHallo @geFreund -> rot + gelb",
                r.segments().size() == 2
                        && r.segments().get(0).text().equals("Hallo ")
                        && r.segments().get(0).rgb() == 0xFF5555
                        && r.segments().get(1).text().equals("Freund")
                        && r.segments().get(1).rgb() == 0xFFFF55);

        // Regenbogen: eigene Farben pro Buchstabe, Leerzeichen "verbrauchen" keine
        r = parse("@reHallo mein Freund");
        // plain() is the visible text with all codes removed. Rainbow colouring must not add or
        // drop characters.
        check("@re: sichtbarer Text bleibt", r.plain().equals("Hallo mein Freund"));
        // Comparing the first two segments implies that rainbow mode puts letters into separate
        // segments with differing colours.
        check("@re: Buchstaben haben verschiedene Farben",
                r.segments().get(0).rgb() != null && !r.segments().get(0).rgb().equals(r.segments().get(1).rgb()));
        // Leerzeichen verschieben den Farbzyklus nicht: "a b" und "ab" -> gleiche Farben fuer b
        ParseResult sp = parse("@rea b");
        ParseResult nosp = parse("@reab");
        check("@re: Leerzeichen zählen nicht",
                sp.segments().get(sp.segments().size() - 1).rgb()
                        .equals(nosp.segments().get(nosp.segments().size() - 1).rgb()));

        // @rv: Regenbogen startet mit dem letzten Eintrag der Palette
        ParserOptions vanilla = new ParserOptions(4096, 400, ParserOptions.BoldMode.GRADED,
                Palettes.vanillaRainbow(), ParserOptions.defaults().alternatingPalette(),
                ParserOptions.defaults().randomPalette(), 0L);
        // Same options as the defaults except that the rainbow palette slot holds the vanilla
        // rainbow palette. Both parsers share these options, so the only variable is @re versus
        // @rv.
        ParseResult fwd = new FormatParser(vanilla).parse("@reRegenbogen", "t");
        ParseResult rev = new FormatParser(vanilla).parse("@rvRegenbogen", "t");
        // Forward mode must begin with the palette's first colour and reverse mode with its last,
        // judged on the first segment of each result.
        check("@rv: beginnt mit letzter Farbe der Palette",
                rev.segments().get(0).rgb() == 0xFF55FF && fwd.segments().get(0).rgb() == 0xFF5555);
        check("@rv: Feature erkannt", rev.features().contains(Feature.RAINBOW_REVERSE));

        // Fette Farben / Typstufen
        r = parse("@r@fe3Hallo");
        // With the five-letter word in graded mode, level 3 yields a bold three-letter prefix and
        // a non-bold rest. Both parts keep the red colour, so bold grading must not disturb the
        // colour.
        check("@r@fe3 (simuliert): Hal fett, lo nicht",
                r.segments().size() == 2
                        && r.segments().get(0).text().equals("Hal") && r.segments().get(0).bold()
                        && r.segments().get(1).text().equals("lo") && !r.segments().get(1).bold()
                        && r.segments().get(0).rgb() == 0xFF5555 && r.segments().get(1).rgb() == 0xFF5555);

        // In native mode the same input is a single fully bold segment, so no split happens.
        r = parseNative("@r@fe3Hallo");
        check("@r@fe3 (native): alles fett", r.segments().size() == 1 && r.segments().get(0).bold());

        // Level 5 on a five-letter word bolds everything, which also merges it back into one
        // segment.
        r = parse("@r@fe5Hallo");
        check("@fe5: maximale Stufe = alles fett", r.segments().size() == 1 && r.segments().get(0).bold());

        // Levels 1 to 5 must all report the BOLD feature; level 6 is checked further down as
        // unknown.
        for (int i = 1; i <= 5; i++) {
            check("@fe" + i + " wird erkannt", parse("@fe" + i + "X").features().contains(Feature.BOLD));
        }

        // @re + @fe5: Regenbogen und fett
        r = parse("@re@fe5Hallo");
        // The feature set must equal exactly these two entries, so rainbow mode must not also
        // report a plain colour feature. Every segment must be bold despite the changing colours.
        check("@re@fe5: Regenbogen + Fett",
                r.features().equals(EnumSet.of(Feature.RAINBOW, Feature.BOLD))
                        && r.segments().stream().allMatch(Segment::bold));

        // Kursiv
        r = parse("@pi@kuHallo");
        check("@pi@ku: pink + kursiv", r.segments().size() == 1
                && r.segments().get(0).rgb() == 0xFF55FF && r.segments().get(0).italic());

        // Zauberschrift + Reset
        r = parse("@r@obHallo");
        check("@r@ob: rot + Zauberschrift", r.segments().get(0).rgb() == 0xFF5555
                && r.segments().get(0).obfuscated());
        // After @rs the second segment has neither the magic-text style nor a colour; a null rgb
        // means no colour at all.
        r = parse("@obGeheimnis @rsNormal");
        check("@ob ... @rs: Reset beendet alles",
                r.segments().size() == 2 && r.segments().get(0).obfuscated()
                        && !r.segments().get(1).obfuscated() && r.segments().get(1).rgb() == null
                        && r.segments().get(1).text().equals("Normal"));
        // The reset also works in the middle of the text: only the part after @rs loses its
        // colour.
        r = parse("@rHallo @rsWelt");
        check("Reset mitten im Text", r.segments().size() == 2 && r.segments().get(1).rgb() == null);

        // Neuer Code ersetzt Farbe, Stil bleibt
        r = parse("@r@fe3@geHallo");
        // A later colour code replaces only the colour; the bold state set earlier stays active.
        check("neue Farbe ersetzt nur die Farbe, Fett bleibt",
                r.segments().get(0).rgb() == 0xFFFF55 && r.segments().get(0).bold());

        // Escape
        r = parse("@@Hallo");
        // The escape "@@" leaves one visible "@". It counts as a change even though no colour or
        // style is applied.
        check("@@ -> sichtbares @", r.plain().equals("@Hallo") && r.changed()
                && r.segments().get(0).rgb() == null);
        r = parse("Meine E-Mail ist test@@example.com");
        check("Escape in E-Mail", r.plain().equals("Meine E-Mail ist test@example.com"));

        // Unveraendert / nichts zu tun
        r = parse("Normaler Text");
        check("Normaler Text bleibt unverändert", !r.changed() && r.plain().equals("Normaler Text")
                && r.unknown().isEmpty());
        // An unrecognised code leaves the text untouched and unchanged. The whole letter run after
        // "@" is reported as the unknown code.
        r = parse("@unbekanntHallo");
        check("Unbekannter Code: Text bleibt, Code gemeldet",
                !r.changed() && r.plain().equals("@unbekanntHallo") && r.unknown().equals(List.of("@unbekannt")));
        r = parse("mail@example.com");
        check("Einzelnes @ in E-Mail bleibt Text", r.plain().equals("mail@example.com") && !r.changed());
        // A name after "@", an "@" followed by a space and an "@" at the very end must all stay
        // text and must not be reported as unknown, unlike "@unbekannt" above.
        r = parse("Hallo @Steve und @ dort @");
        check("@Name / @ + Leerzeichen / @ am Ende",
                r.plain().equals("Hallo @Steve und @ dort @") && !r.changed() && r.unknown().isEmpty());
        // Level 6 is reported as the code "@fe" without the digit, and the whole input stays as
        // text.
        r = parse("@fe6Text");
        check("@fe6 ist unbekannt", r.unknown().contains("@fe") && r.plain().equals("@fe6Text"));

        // Robustheit
        r = parse("@rÄpfel und Ölmühle äöüß");
        check("Umlaute", r.plain().equals("Äpfel und Ölmühle äöüß"));
        // Rainbow mode colours character by character, which could split a surrogate pair or a
        // joined emoji sequence across segments. This check requires the visible text to stay
        // identical and every segment to contain only complete pairs.
        String emoji = "@re\uD83D\uDE00 Party \uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67 \uD83C\uDDE9\uD83C\uDDEA \uD83D\uDC4D\uD83C\uDFFD Ende";
        r = parse(emoji);
        boolean intact = r.plain().equals("\uD83D\uDE00 Party \uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67 \uD83C\uDDE9\uD83C\uDDEA \uD83D\uDC4D\uD83C\uDFFD Ende");
        for (Segment s : r.segments()) intact &= noBrokenSurrogates(s.text());
        check("Emojis bleiben unbeschädigt", intact);
        // ZWJ-Familie mit Farbcode: die Familie muss in EINEM Segment bleiben
        // With @re each character gets its own colour, so the whole ZWJ family must still be the
        // first segment on its own, followed by "x".
        check("ZWJ-Emoji wird nicht zerrissen (Segmente)",
                parse("@re\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67x").segments().get(0).text()
                        .equals("\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"));

        // Empty and null input both count as unchanged with empty visible text; the empty case
        // must also produce no segments.
        r = parse("");
        check("Leerer Text", !r.changed() && r.plain().isEmpty() && r.segments().isEmpty());
        r = parse(null);
        check("null-Text", !r.changed() && r.plain().isEmpty());

        // Code am Textende (unwirksam, aber nicht kaputt)
        r = parse("Hallo@r");
        // A code with no text after it has nothing to colour, yet it is still removed from the
        // text, counts as a change and reports the COLOR feature.
        check("Code am Textende", r.changed() && r.plain().equals("Hallo") && r.features().contains(Feature.COLOR));

        // @_ trennt Code und Text
        r = parse("@r@_eine");
        // The "@_" separator ends the code list, so "eine" is printed as text instead of being
        // read as further code letters after "@r".
        check("@_ trennt Code und Text", r.plain().equals("eine") && r.segments().get(0).rgb() == 0xFF5555);

        // HEX
        r = parse("@#FF8800Hi");
        check("HEX-Farbe", r.segments().get(0).rgb() == 0xFF8800 && r.features().contains(Feature.HEX));
        // A non-hex digit makes the whole sequence plain text, and the result is marked unchanged.
        r = parse("@#ZZ8800Hi");
        check("Ungültige HEX-Farbe bleibt Text", !r.changed() && r.plain().equals("@#ZZ8800Hi"));

        // Zufall deterministisch, ohne direkte Wiederholung
        ParseResult z1 = parse("@zuHallo Welt, das ist Zufall");
        ParseResult z2 = parse("@zuHallo Welt, das ist Zufall");
        check("@zu ist deterministisch", z1.segments().equals(z2.segments()));
        boolean noRepeat = true;
        // Compares neighbouring segments only. Repeated colours further apart are allowed; only a
        // direct repeat fails.
        for (int i = 1; i < z1.segments().size(); i++) {
            noRepeat &= !z1.segments().get(i).rgb().equals(z1.segments().get(i - 1).rgb());
        }
        check("@zu: keine gleiche Farbe direkt hintereinander", noRepeat);

        // Zustand leckt nicht zwischen Aufrufen
        parse("@rA");
        check("Zustand leckt nicht in den nächsten Aufruf",
                parse("B").segments().isEmpty() || parse("B").segments().get(0).rgb() == null);

        // Mehrzeilig
        r = parse("@r Zeile1\nZeile2");
        check("Mehrzeilig", r.plain().equals(" Zeile1\nZeile2") && r.segments().size() == 1);

        // Festwechsel-Palette
        r = parse("@wbABCD");
        check("@wb: festes Wechselmuster", r.segments().size() == 4
                && r.segments().get(0).rgb() == 0xFF5555 && r.segments().get(1).rgb() == 0xFFFF55);

        // Unterstrichen / durchgestrichen
        r = parse("@usU@duD");
        check("Unterstrichen/Durchgestrichen", r.segments().get(0).underlined()
                && r.segments().get(1).strikethrough());

        // Zu langer Text bleibt unveraendert
        String huge = "x".repeat(100_000);
        r = parse(huge);
        check("Zu langer Text wird nicht verändert", r.tooLong() && !r.changed());

        // Segmentlimit: Text bleibt vollständig
        String longRainbow = "@re" + "abcdefghij".repeat(300); // 3000 Buchstaben
        FormatParser limited = new FormatParser(ParserOptions.defaults()
                .withBoldMode(ParserOptions.BoldMode.GRADED).withMaxSegments(50));
        r = limited.parse(longRainbow, "t");
        check("Segmentlimit: Text vollständig, degradiert",
                r.segments().size() <= 50 && r.degraded() && r.plain().length() == 3000);
        long total = r.segments().stream().mapToLong(s -> s.text().length()).sum();
        check("Segmentlimit: kein Zeichen geht verloren", total == 3000);

        // Jeder Code einzeln
        for (Codes.CodeDef d : Codes.all()) {
            ParseResult p = parse("@" + d.code() + "@_X");
            check("Code @" + d.code() + " erkannt", p.changed() && p.unknown().isEmpty() && p.plain().equals("X"));
        }
    }

    // --------------------------------------------------------- Berechtigungen

    private void permissionTests() {
        // The gate reads the same AccessControl and ModuleState objects, so later module toggles
        // and permission changes here immediately affect gate.check.
        AccessControl ac = AccessControl.withDefaults();
        ModuleState modules = new ModuleState();
        FormatGate gate = new FormatGate(ac, modules);

        // Random identities per run mean no check can depend on a previously stored player.
        UUID owner = UUID.randomUUID();
        UUID admin = UUID.randomUUID();
        UUID mod = UUID.randomUUID();
        UUID alex = UUID.randomUUID();
        UUID steve = UUID.randomUUID();
        UUID admin2 = UUID.randomUUID();

        // Owner-Claim
        check("Vor Claim gibt es keinen Owner", !ac.hasOwner());
        // Only the first claim succeeds; the owner then holds "*", which covers both format and
        // admin nodes.
        check("Claim funktioniert", ac.claimOwner(owner, "Owner").ok());
        check("Zweiter Claim scheitert", !ac.claimOwner(alex, "Alex").ok());
        check("Owner hat *", ac.has(owner, "format.rainbow") && ac.has(owner, "admin.roles"));

        // Rollen
        ac.setRole(null, admin, "Admin", Role.ADMIN);
        ac.setRole(null, admin2, "Admin2", Role.ADMIN);
        ac.setRole(null, mod, "Mod", Role.MODERATOR);
        // alex holds only the player defaults: books and help, but no rainbow and no
        // administration.
        check("Player ohne Recht -> verweigert", !ac.has(alex, "format.rainbow"));
        check("Player: Default-Recht Bücher", ac.has(alex, "format.books") && ac.has(alex, "command.help"));
        check("Player: keine Verwaltung", !ac.has(alex, "admin.config") && !ac.has(alex, "command.config"));

        // Spielerrecht ALLOW gewaehrt
        check("Owner vergibt ALLOW", ac.setPermission(owner, alex, "Alex", "rain", Decision.ALLOW).ok());
        check("Player mit ALLOW -> erlaubt", ac.has(alex, "format.rainbow"));
        check("anderer Player weiterhin verweigert", !ac.has(steve, "format.rainbow"));

        // Spielerrecht DENY schlaegt Rolle (Rolle mit ALLOW -> DENY durch Spieler)
        check("Rolle mit ALLOW -> erlaubt", ac.has(mod, "format.rainbow"));
        check("Owner setzt Spieler-DENY",
                ac.setPermission(owner, mod, "Mod", "format.rainbow", Decision.DENY).ok());
        // A player-level DENY beats the role's ALLOW for that one node only; the moderator's other
        // nodes, such as bold, stay granted.
        check("Spieler-DENY überschreibt Rollen-ALLOW", !ac.has(mod, "format.rainbow")
                && ac.has(mod, "format.bold")); // andere Rechte des Moderators bleiben
        // INHERIT removes the player entry, so the role decides again and rainbow is granted once
        // more.
        check("INHERIT hebt DENY auf", ac.setPermission(owner, mod, "Mod", "format.rainbow", Decision.INHERIT).ok()
                && ac.has(mod, "format.rainbow"));

        // Detaillierte Rechte vor '*': spezifisches ALLOW schlaegt Wildcard-DENY
        ac.setPermission(owner, steve, "Steve", "format.*", Decision.DENY);
        ac.setPermission(owner, steve, "Steve", "bold", Decision.ALLOW);
        check("Spezifisches ALLOW schlägt Wildcard-DENY",
                ac.has(steve, "format.bold") && !ac.has(steve, "format.colors")
                        && !ac.has(steve, "format.rainbow"));
        // Both entries are reset so later checks see steve as a plain player again; the denial
        // message check below relies on that.
        ac.setPermission(owner, steve, "Steve", "format.*", Decision.INHERIT);
        ac.setPermission(owner, steve, "Steve", "bold", Decision.INHERIT);

        // Modulschalter: AN + ALLOW -> erlaubt;
        // AUS schlaegt auch den Owner
        check("Modul AN + ALLOW -> erlaubt",
                gate.check(alex, Module.BOOKS, EnumSet.of(Feature.RAINBOW)).allowed());
        // A disabled module denies even the owner with "*", and the message names the
        // deactivation. The module is switched back on afterwards so later checks see the default
        // state.
        modules.set(Module.RAINBOW, false);
        FormatGate.Verdict v = gate.check(alex, Module.BOOKS, EnumSet.of(Feature.RAINBOW));
        check("Modul AUS schlägt Permission ALLOW", !v.allowed() && v.message().contains("deaktiviert"));
        check("Modul AUS schlägt auch Owner",
                !gate.check(owner, Module.BOOKS, EnumSet.of(Feature.RAINBOW)).allowed());
        modules.set(Module.RAINBOW, true);

        // Meldungen der Kanaele
        check("Ohne Recht -> Meldung 'nicht verwenden'",
                gate.check(steve, Module.BOOKS, EnumSet.of(Feature.RAINBOW)).message()
                        .equals("Du darfst Regenbogentext nicht verwenden."));
        // With ANVIL off, even an empty feature set and the owner get the channel's deactivation
        // message; the module is re-enabled right after.
        modules.set(Module.ANVIL, false);
        check("Amboss-Modul AUS -> Meldung", gate.check(owner, Module.ANVIL, EnumSet.noneOf(Feature.class))
                .message().equals("Die Amboss-Formatierung ist auf diesem Server deaktiviert."));
        modules.set(Module.ANVIL, true);

        // Level-Grenzen: Moderator kann sich nicht selbst befoerdern, keine Admins ernennen
        check("Moderator kann sich nicht zum Admin machen", !ac.setRole(mod, mod, "Mod", Role.ADMIN).ok());
        check("Moderator kann anderen keine Rolle geben", !ac.setRole(mod, alex, "Alex", Role.MODERATOR).ok());
        check("Admin kann sich nicht zum Owner machen", !ac.setRole(admin, admin, "Admin", Role.OWNER).ok());
        check("Admin kann keinen anderen zum Owner machen", !ac.setRole(admin, alex, "Alex", Role.OWNER).ok());
        check("Admin kann keinen Admin ernennen", !ac.setRole(admin, alex, "Alex", Role.ADMIN).ok());
        check("Admin darf Moderator ernennen", ac.setRole(admin, steve, "Steve", Role.MODERATOR).ok());
        check("Admin kann Owner nicht entmachten", !ac.setRole(admin, owner, "Owner", Role.PLAYER).ok());
        check("Admin kann anderen Admin nicht degradieren", !ac.setRole(admin, admin2, "Admin2", Role.PLAYER).ok());
        // Confirms that the rejected calls above left every role unchanged.
        check("Rolle bleibt nach Angriffen unverändert",
                ac.roleOf(mod) == Role.MODERATOR && ac.roleOf(admin) == Role.ADMIN && ac.roleOf(owner) == Role.OWNER);

        // Owner schuetzen: eigene Selbst-Entmachtung und letzter Owner abgewiesen;
        // mit zwei Owners darf einer die Rolle entfernen
        check("Letzter Owner kann nicht entfernt werden (Konsole)", !ac.setRole(null, owner, "Owner", Role.ADMIN).ok());
        check("Owner kann sich nicht selbst entmachten", !ac.setRole(owner, owner, "Owner", Role.ADMIN).ok());
        // Once there are two owners, one may demote the other; admin2 ends up as admin again,
        // which the later admin-versus-admin check relies on.
        check("Owner ernennt zweiten Owner", ac.setRole(owner, admin2, "Admin2", Role.OWNER).ok());
        check("Mit 2 Owners: Entfernen möglich", ac.setRole(owner, admin2, "Admin2", Role.ADMIN).ok());

        // Nur Rechte im eigenen Level; '*' nur fuer Owner
        check("Admin darf Rechte vergeben, die er hat",
                ac.setPermission(admin, alex, "Alex", "format.bold", Decision.ALLOW).ok());
        check("Admin kann '*' nicht vergeben", !ac.setPermission(admin, alex, "Alex", "*", Decision.ALLOW).ok());

        // Keine Eigenrechte, kein Aufstieg ueber den eigenen Rang
        check("Admin kann sich selbst keine Rechte geben",
                !ac.setPermission(admin, admin, "Admin", "format.hex", Decision.DENY).ok());
        check("Admin kann Rechte des Owners nicht ändern",
                !ac.setPermission(admin, owner, "Owner", "format.bold", Decision.DENY).ok());
        check("Admin kann Rechte eines anderen Admins nicht ändern",
                !ac.setPermission(admin, admin2, "Admin2", "format.bold", Decision.DENY).ok());

        // Rollenrechte: eigene Rolle und Owner-Rolle nicht aenderbar; keine '*'-Rollenrechte
        check("Admin kann Owner-Rolle nicht via Rollenrecht bearbeiten",
                !ac.setRolePermission(admin, Role.ADMIN, "format.hex", false).ok());
        // Role permissions of the owner role cannot be edited even by an owner, and "*" can never
        // become a role permission.
        check("Rollenrecht für Owner nicht änderbar",
                !ac.setRolePermission(owner, Role.OWNER, "format.hex", false).ok());
        check("'*' nicht als Rollenrecht", !ac.setRolePermission(owner, Role.PLAYER, "*", true).ok());

        // admin.permissions: Moderator darf nur eigene Rechte delegieren
        check("Moderator ohne admin.permissions kann nichts vergeben",
                !ac.setPermission(mod, alex, "Alex", "format.hex", Decision.ALLOW).ok());
        // Two grants are made here: the alias "perm" and command.permissions; only after both may
        // the moderator delegate.
        ac.setPermission(owner, mod, "Mod", "perm", Decision.ALLOW);
        ac.setPermission(owner, mod, "Mod", "command.permissions", Decision.ALLOW);
        check("Moderator mit admin.permissions: eigenes Recht vergeben OK",
                ac.setPermission(mod, alex, "Alex", "format.hex", Decision.ALLOW).ok());
        // Delegation is still limited: only nodes the moderator holds, only for lower ranks, and a
        // wildcard only if every node it covers is held.
        check("... aber nur Rechte, die er selbst hat",
                !ac.setPermission(mod, alex, "Alex", "command.config", Decision.ALLOW).ok());
        check("... und nicht für höhere Ränge",
                !ac.setPermission(mod, admin, "Admin", "format.hex", Decision.DENY).ok());
        check("... und Wildcard nur wenn alles gehalten",
                !ac.setPermission(mod, alex, "Alex", "admin.*", Decision.ALLOW).ok());

        // Aliase + Validierung
        check("Alias rain -> format.rainbow", "format.rainbow".equals(Permissions.normalize("rain")));
        check("Alias cfg -> admin.config", "admin.config".equals(Permissions.normalize("CFG")));
        check("Unbekannte Permission wird abgelehnt", Permissions.normalize("foo.bar") == null);
        // Names with a space or a semicolon are rejected; letters, digits and an underscore pass.
        check("Ungültiger Spielername wird abgelehnt",
                !AccessControl.isValidPlayerName("Al ex;rm") && AccessControl.isValidPlayerName("Alex_1"));
        // A wildcard also matches nodes that do not exist yet, as long as they share its prefix.
        check("Wildcard-Abdeckung neuer Nodes", Permissions.matches("format.*", "format.zukunft"));
    }

    // --------------------------------------------------- Persistenz/Snapshot

    private void persistenceTests() {
        // Fills every persisted area: owner and moderator roles, a player ALLOW and DENY given by
        // alias, a player role permission and a default permission.
        AccessControl a = AccessControl.withDefaults();
        UUID owner = UUID.randomUUID();
        UUID alex = UUID.randomUUID();
        UUID mod = UUID.randomUUID();
        a.claimOwner(owner, "Owner");
        a.setRole(owner, mod, "Mod", Role.MODERATOR);
        a.setPermission(owner, alex, "Alex", "rain", Decision.ALLOW);
        a.setPermission(owner, alex, "Alex", "obf", Decision.DENY);
        a.setRolePermission(owner, Role.PLAYER, "format.signs", true);
        a.setDefaultPermission(owner, "format.bold", true);

        // b starts from the plain constructor, not withDefaults, so everything it knows afterwards
        // must come from the snapshot.
        AccessControl b = new AccessControl();
        List<String> warnings = new ArrayList<>();
        b.load(a.snapshot(), warnings);
        check("Persistenz: keine Warnungen", warnings.isEmpty());
        check("Persistenz: Owner bleibt", b.roleOf(owner) == Role.OWNER && b.roleOf(mod) == Role.MODERATOR);
        check("Persistenz: Spieler-ALLOW/DENY bleiben",
                b.has(alex, "format.rainbow") && !b.has(alex, "format.obfuscated"));
        // A brand-new UUID holding bold proves the default permission was restored, not just the
        // explicit player entries.
        check("Persistenz: Rollen-/Default-Rechte bleiben",
                b.has(UUID.randomUUID(), "format.bold") && b.rolePermissions(Role.PLAYER).contains("format.signs"));

        // Datei von Hand manipuliert -> ungueltige Eintraege werden ignoriert
        AccessControl c = new AccessControl();
        List<String> w2 = new ArrayList<>();
        c.load(new AccessControl.Snapshot(
                Map.of(Role.PLAYER, List.of("kaputt.node", "*")),        // beides ungueltig
                List.of("x"),                                            // ungueltiger Node
                List.of(new AccessControl.PlayerSnapshot(alex, "Alex", Role.PLAYER,
                        List.of("BLA format.bold", "ALLOW *"))))         // ungueltig
        , w2);
        check("Manipulierte Datei: ungültige Einträge werden ignoriert", w2.size() == 5
                && !c.has(alex, "format.bold"));

        // Modulzustand
        ModuleState ms = new ModuleState();
        ms.load(Map.of(Module.BOOKS, false, Module.CHAT, true));
        check("Module: gespeicherte Werte überschreiben Defaults",
                !ms.isEnabled(Module.BOOKS) && ms.isEnabled(Module.CHAT)
                        && ms.isEnabled(Module.RAINBOW)); // Default an
    }
}
