/*
 * Drives the NorleVio plug-in end to end through Harness by typing console lines (join, fmt,
 * anvil, sign, book, click, chat) and checking printed output or files under plugins/NorleVio.
 * Output is matched by substring, so extra lines never fail a test. Restart and close/start pairs
 * reuse the same folder and output list, which is how saving and the reading of hand-edited
 * data.yml are checked.
 */
package de.norlevio.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's jobs as the stand-in server runs them from its plugin.yml. */
class PluginJobsTest {

    /**
     * A new empty folder per test, so every test starts without config.yml or data.yml and the
     * defaults are written afresh.
     */
    @TempDir
    Path dir;

    /**
     * Each part is a substring test on the whole output; the lambda builds the failure text,
     * naming the part and the full output, only when the check fails.
     */
    private static void contains(final String out, final String... parts) {
        for (final String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\nin:\n" + out);
        }
    }

    @Test
    void enableWritesFilesAndARestartReadsTheStateBack() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            assertTrue(Files.exists(h.file("config.yml")));
            // data.yml exists right after enable, already holding module switches and permission
            // names before any command ran.
            contains(h.data(), "chat: false", "admin.moderate");
            // h.out holds every line since the server started, including enable output that run
            // never returns.
            contains(String.join("\n", h.out), "Claim-Code: ", "NorleVio 1.0.0 aktiv.");
            h.run("join Alex", "fmt role Alex moderator", "fmt perm Alex deny rain",
                    "fmt cfg bold off", "fmt perm default add hex");
            // Restart shuts the server down and loads the plug-in again from the same folder, so
            // the checks below pass only if each change was written and read back.
            h.restart();
            // format.hex follows the five built-in default rights, so the added right is kept and
            // appended at the end.
            contains(h.run("fmt role Alex", "fmt info Alex", "fmt cfg list", "fmt perm default"),
                    "Alex hat die Rolle Moderator.", "format.rainbow = DENY", "bold (Fett): AUS",
                    "Standardrechte: format.books, format.colors, command.help, command.colors, command.format, format.hex");
        }
    }

    @Test
    void changesAreSavedTogetherAfterFortyTicks() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            h.run("fmt cfg bold off", "fmt cfg italic off");
            // The file is read straight after the commands, so this holds only if saving is
            // deferred rather than done per command.
            assertFalse(h.data().contains("bold: false"));
            // Polls every 100 ms for up to 6000 ms; past the deadline the check below fails
            // showing the current file.
            final long end = System.currentTimeMillis() + 6000;
            while (!h.data().contains("bold: false") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            contains(h.data(), "bold: false", "italic: false");
        }
    }

    @Test
    void joinRefreshesTheNameAndHintsOpsAtTheOpenClaim() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            // The op is set by name before joining, so the join already sees an operator.
            h.run("op Alex");
            contains(h.run("join Alex"), "[Alex] <gold>[Format] <gray>Es gibt noch keinen NorleVio-Owner.");
            assertFalse(h.run("join Bob").contains("[Bob]"));
            h.run("fmt role Bob moderator");
            h.close();
            // With the server closed, the stored name is edited, so the next start shows Robert
            // until Bob joins again.
            Files.writeString(h.file("data.yml"), h.data().replace("name: Bob", "name: Robert"));
            h.start();
            contains(h.run("fmt role"), "Robert: Moderator");
            // Joining refreshes the stored name, and quitting keeps the role.
            contains(h.run("join Bob", "quit Bob", "fmt role"), "Bob: Moderator");
        }
    }

    @Test
    void anvilDenialIsSentOncePerCooldownAndQuitClearsIt() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            h.run("join Bob", "hold Bob stick");
            final String denial = "Du darfst am Amboss keine Formatierungen verwenden.";
            // The rename still goes through unformatted; only the denial message is added.
            contains(h.run("anvil Bob @rA"), denial, "[Bob] anvil result: STICK @rA");
            assertFalse(h.run("anvil Bob @rB").contains(denial));
            // Join creates a new Player object, so the held item must be set again after
            // rejoining.
            h.run("quit Bob", "join Bob", "hold Bob stick");
            contains(h.run("anvil Bob @rC"), denial);
        }
    }

    @Test
    void anvilRenameIsFormattedAndNotItalic() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            h.owner("Olli");
            h.run("hold Olli diamond_sword");
            contains(h.run("anvil Olli @goGold"), "[Olli] anvil result: DIAMOND_SWORD <!italic><gold>Gold");
            assertFalse(h.run("anvil Olli Schlicht").contains("<gold>"));
        }
    }

    @Test
    void chatIsFormattedOnlyWithTheModuleAndTheRight() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            h.owner("Olli");
            h.run("join Bob");
            // Chat formatting is off by default, so even the owner's codes reach Bob unchanged.
            contains(h.run("Olli: @rHallo"), "[Bob] Olli: @rHallo");
            h.run("fmt cfg chat on");
            contains(h.run("Olli: @rHallo"), "[Bob] Olli: <red>Hallo", "[CONSOLE] Olli: <red>Hallo");
            // Without the right the sender gets a denial, others still get the raw text, and an
            // unknown code earns its own error.
            contains(h.run("Bob: @rHi @xy"), "[Bob] <gold>[Format] <red>Du darfst den Chat nicht formatieren.",
                    "[Olli] Bob: @rHi @xy", "[Bob] <gold>[Format] <red>Unbekannter Formatcode: @xy");
            final String help = h.run("Bob: @h");
            contains(help, "[Bob] <bold><gold>═══ NorleVio – Hilfe ═══");
            assertFalse(help.contains("Bob: @h"));
        }
    }

    @Test
    void signLinesAreFormattedTogetherOrNotAtAll() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            h.owner("Olli");
            h.run("join Bob");
            // Lines are split on '|', each formatted on its own; a line without codes stays as
            // typed.
            contains(h.run("sign Olli @rRot|schlicht|@dbBlau"), "[Olli] sign line 1: <red>Rot",
                    "[Olli] sign line 2: schlicht", "[Olli] sign line 3: <dark_blue>Blau");
            contains(h.run("sign Bob @rRot|x"), "[Bob] <gold>[Format] <red>Du darfst Schilder nicht formatieren.",
                    "[Bob] sign line 1: @rRot");
        }
    }

    @Test
    void booksAreFormattedWhenSignedOnly() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            h.run("join Bob");
            // A plain player formats a signed book through the default rights, and the written
            // book ends up in hand.
            contains(h.run("book Bob @rRot|ohne"), "[Bob] book page 1: <red>Rot", "[Bob] book page 2: ohne",
                    "[Bob] hand: WRITTEN_BOOK");
            contains(h.run("draft Bob @rRot"), "[Bob] book page 1: @rRot");
            // Rainbow is not among the default rights, so that page gets an error naming its
            // number and stays raw.
            contains(h.run("book Bob @reBunt"), "[Bob] <gold>[Format] <red>Seite 1: Du darfst Regenbogentext nicht verwenden.",
                    "[Bob] book page 1: @reBunt");
        }
    }

    @Test
    void adminMenuTogglesModulesOverridesAndRoles() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            h.owner("Olli");
            h.run("join Bob");
            // Clicks name raw slot numbers, so these checks fix the layout: 11 opens modules, 0
            // toggles books, and 15 in the menu reached after clicking 27 lists players.
            contains(h.run("Olli: /fmt gui"), "[Olli] inventory: NorleVio - Verwaltung (27 slots)",
                    "[Olli]   slot 11: LEVER <!italic><gold>Module");
            contains(h.run("click Olli 11"), "[Olli] click 11: cancelled", "[Olli] inventory: Module (36 slots)",
                    "slot 0: LIME_DYE <!italic><green>Bücher  AN");
            contains(h.run("click Olli 0"), "slot 0: GRAY_DYE <!italic><red>Bücher  AUS");
            h.run("click Olli 27");
            contains(h.run("click Olli 15"), "[Olli] inventory: Spieler (54 slots)",
                    "slot 1: PLAYER_HEAD <!italic><white>Bob");
            contains(h.run("click Olli 1"), "[Olli] inventory: Rechte: Bob (54 slots)",
                    "slot 0: LIGHT_GRAY_CONCRETE <!italic><gray>format.books  [INHERIT]");
            // Clicking a permission moves it from INHERIT to ALLOW and confirms the new value.
            contains(h.run("click Olli 0"), "Bob: format.books = ALLOW",
                    "slot 0: LIME_CONCRETE <!italic><green>format.books  [ALLOW]");
            contains(h.run("click Olli 49"), "Bob ist jetzt Moderator.", "slot 49: NAME_TAG <!italic><gold>Rolle: Moderator");
            contains(h.run("drag Olli 3", "click Olli 60"), "[Olli] drag 3: cancelled", "[Olli] click 60: cancelled");
            contains(h.run("Bob: /fmt gui"), "[Bob] <gold>[Format] <red>Dazu hast du keine Berechtigung.");
        }
    }

    @Test
    void configIsReadWithBoundsAndFallbacks() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            // Each replace must match the written default text exactly, or the file stays
            // unchanged and the warnings below never appear.
            Files.writeString(h.file("config.yml"), Files.readString(h.file("config.yml"))
                    .replace("max-input-length: 4096", "max-input-length: 10")
                    .replace("bold-mode: graded", "bold-mode: fett")
                    .replace("alternating: ['@r', '@ge', '@bl', '@gr']", "alternating: ['@r', 'kaputt']"));
            contains(h.run("fmt cfg reload"), "[NorleVio/WARNING] config.yml: effects.bold-mode 'fett' unbekannt -> graded",
                    "[NorleVio/WARNING] config.yml: effects.alternating: 'kaputt' ist kein Farbcode -> ignoriert");
            contains(h.run("fmt preview @wbABCD"), "<red>A</red><yellow>B</yellow><blue>C</blue><green>D");
            contains(h.run("fmt preview @r@fe1abcdef"), "<bold><red>a</red></bold><red>bcde</red><bold><red>f");
            // The limit was set to 10 yet the message names 16, so the configured value is raised
            // to that floor; '@r' plus 15 digits is 17 characters, one over, which shows codes
            // count toward the length.
            contains(h.run("fmt preview @r123456789012345"), "<red>Der Text ist zu lang (maximal 16 Zeichen).");
        }
    }

    @Test
    void badEntriesInDataYmlAreSkippedWithWarnings() throws Exception {
        try (Harness h = new Harness(this.dir)) {
            h.run("join Alex", "fmt role Alex admin");
            h.close();
            // String.replace changes every match, so 'role: admin' becomes 'kaiser' both for Alex
            // and for the inserted keine-uuid entry.
            Files.writeString(h.file("data.yml"), h.data()
                    .replace("modules:", "modules:\n  laser: true")
                    .replace("players:", "players:\n  keine-uuid:\n    role: admin")
                    .replace("role: admin", "role: kaiser")
                    .replace("default-permissions:", "default-permissions:\n- format.laser"));
            h.start();
            contains(String.join("\n", h.out), "data.yml: Unbekanntes Modul 'laser' ignoriert.",
                    "data.yml: Ungültige UUID 'keine-uuid' ignoriert.", "unbekannte Rolle -> player",
                    "data.yml: Standardrechte: ungültiges Recht 'format.laser' ignoriert.");
            // Alex falls back to Player; the trailing newline, which run adds after the last line,
            // proves the list ends there without format.laser.
            contains(h.run("fmt role Alex", "fmt perm default"), "Alex hat die Rolle Player.",
                    "Standardrechte: format.books, format.colors, command.help, command.colors, command.format\n");
        }
    }
}
