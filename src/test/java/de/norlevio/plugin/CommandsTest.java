/*
 * Runs /fmt commands line by line through a Harness built in a fresh temporary directory for each
 * test, as the console or as named players, and checks the captured output, in which each line
 * starts with the receiver in brackets followed by the message as markup. Each test covers one
 * subcommand: help, preview, name, info, cfg, role, perm, gui with claim, and tab completion.
 */
package de.norlevio.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /fmt as the console and as players type it on the stand-in server. */
class CommandsTest {

    /**
     * The exact text every permission refusal from Commands.allowed is expected to produce.
     */
    private static final String DENIED = "<red>Dazu hast du keine Berechtigung.";

    @TempDir
    Path dir;

    private Harness h;

    @BeforeEach
    void start() throws Exception {
        // A new harness per test, so joins, roles and config changes never carry over between
        // tests.
        this.h = new Harness(this.dir);
    }

    @org.junit.jupiter.api.AfterEach
    void stop() {
        // Closes the harness after each test.
        this.h.close();
    }

    /**
     * Passes only if every part occurs somewhere in the output; the failure message includes the
     * whole output.
     */
    private static void contains(final String out, final String... parts) {
        for (final String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\nin:\n" + out);
        }
    }

    @Test
    void helpAndColorsFollowTheHelpModule() {
        this.h.run("join Bob");
        contains(this.h.run("Bob: /fmt"), "[Bob] <bold><gold>═══ NorleVio – Hilfe ═══", "/fmt colors");
        contains(this.h.run("Bob: /fmt colors"), "[Bob] <bold><gold>» Farben", "<yellow>@r <red>Rot");
        // Switching the help module off turns help into the module's refusal message.
        this.h.run("fmt cfg help off");
        contains(this.h.run("Bob: /fmt help"), "<red>Die Hilfe ist auf diesem Server deaktiviert.");
    }

    @Test
    void previewShowsDeniesAndNamesUnknownCodes() {
        this.h.owner("Olli");
        this.h.run("join Bob");
        contains(this.h.run("Olli: /fmt preview @r@fe3Hallo"),
                "[Olli] <gold>[Format] <gray>Vorschau: </gray></gold><bold><red>Hal</red></bold><red>lo");
        contains(this.h.run("fmt preview ohne Codes"), "[CONSOLE] <gold>[Format] <gray>Der Text enthält keine Formatcodes");
        // A refused code and an unknown code are both reported for the same text.
        contains(this.h.run("Bob: /fmt preview @reBunt @qqX"), "<red>Du darfst Regenbogentext nicht verwenden.",
                "<red>Unbekannter Formatcode: @qq");
        // The literal angle bracket of the usage text appears escaped as "\<" in the captured
        // markup.
        contains(this.h.run("Bob: /fmt preview"), "<red>Verwendung: /fmt preview \\<Text>");
    }

    @Test
    void nameAndUnnameChangeTheItemInHand() {
        this.h.owner("Olli");
        this.h.run("join Bob");
        contains(this.h.run("Olli: /fmt name @goX"), "<red>Du hältst keinen Gegenstand in der Hand.");
        this.h.run("hold Olli diamond_sword", "hold Bob stick");
        contains(this.h.run("Olli: /fmt name @goExcalibur"), "[Olli] hand: DIAMOND_SWORD <!italic><gold>Excalibur");
        contains(this.h.run("Olli: /fmt name Schlicht"), "[Olli] hand: DIAMOND_SWORD Schlicht");
        // The line break directly after the item type shows that no name is left.
        contains(this.h.run("Olli: /fmt unname"), "[Olli] hand: DIAMOND_SWORD\n");
        contains(this.h.run("Bob: /fmt name @rRot"), "<red>Du darfst Itemnamen nicht formatieren.");
        contains(this.h.run("fmt name Konsole"), "[CONSOLE] <gold>[Format] <red>Nur Spieler");
    }

    @Test
    void infoShowsOwnRightsAndOthersOnlyToModerators() {
        // The short form "col" resolves to format.colors, as the expected override line shows.
        this.h.run("join Bob", "join Mia", "fmt role Mia moderator", "fmt perm Bob deny col");
        contains(this.h.run("Bob: /fmt info"), "[Bob] <gold>[Format] <gray>Bob: Rolle Player",
                "Rechte: format.books, command.help, command.colors, command.format", "Overrides: format.colors = DENY");
        contains(this.h.run("Bob: /fmt info Mia"), DENIED);
        contains(this.h.run("Mia: /fmt info Bob"), "[Mia] <gold>[Format] <gray>Bob: Rolle Player");
        contains(this.h.run("Mia: /fmt info Niemand"), "<red>Spieler Niemand ist weder online noch bekannt.");
        contains(this.h.run("Mia: /fmt info Bo;b"), "<red>Ungültiger Spielername: Bo;b");
    }

    @Test
    void cfgListsForCommandConfigAndChangesOnlyWithAdminConfig() throws Exception {
        this.h.run("join Mia", "fmt role Mia moderator", "fmt perm Mia allow command.config");
        // Mia can list the modules with command.config alone, but switching one is refused.
        contains(this.h.run("Mia: /fmt cfg"), "<red>chat (Chat): AUS", "<green>books (Bücher): AN");
        contains(this.h.run("Mia: /fmt cfg chat on"), DENIED);
        contains(this.h.run("fmt cfg rainbow off"), "<green>Modul Regenbogen ist jetzt AUS.");
        contains(this.h.run("fmt cfg all on", "fmt cfg list"), "Alle Module sind jetzt AN.", "<green>chat (Chat): AN");
        contains(this.h.run("fmt cfg regen on"), "<red>Unbekanntes Modul: regen");
        contains(this.h.run("fmt cfg chat an"), "<red>Verwendung: /fmt cfg \\<Modul>|all on|off");
        // Sets unknown-codes to false in config.yml on disk; after the reload, the preview below
        // must no longer warn about unknown codes.
        Files.writeString(this.h.file("config.yml"),
                Files.readString(this.h.file("config.yml")).replace("unknown-codes: true", "unknown-codes: false"));
        contains(this.h.run("fmt cfg reload"), "config.yml wurde neu geladen.");
        assertFalse(this.h.run("fmt preview @qqX").contains("Unbekannter"));
    }

    @Test
    void roleListsShowsAndSetsWithinTheRanks() {
        this.h.owner("Olli");
        this.h.run("join Bob", "join Mia");
        contains(this.h.run("fmt role"), "[CONSOLE] <gold>[Format] <gray>Team:", "Olli: Owner");
        contains(this.h.run("Olli: /fmt role Bob admin"), "<green>Bob ist jetzt Admin.");
        contains(this.h.run("Bob: /fmt role Mia"), "Mia hat die Rolle Player.");
        // An admin may assign only roles below their own rank and cannot touch the owner.
        contains(this.h.run("Bob: /fmt role Mia admin"), "<red>Du darfst nur Rollen vergeben, die unter deiner eigenen liegen.");
        contains(this.h.run("Bob: /fmt role Olli player"), "<red>Nur ein Owner darf die Owner-Rolle vergeben oder entziehen.");
        contains(this.h.run("Bob: /fmt role Mia chef"), "<red>Unbekannte Rolle.");
        contains(this.h.run("Mia: /fmt role"), DENIED);
    }

    @Test
    void permChangesPlayerRoleAndDefaultRights() {
        this.h.run("join Bob");
        contains(this.h.run("fmt perm Bob allow rain"), "<green>Bob: format.rainbow = ALLOW");
        contains(this.h.run("Bob: /fmt preview @reBunt"), "Vorschau: ");
        contains(this.h.run("fmt perm Bob erlauben rain"), "<red>Unbekannte Aktion.");
        contains(this.h.run("fmt perm role player add sign", "fmt perm role player"),
                "Rolle Player: format.signs hinzugefügt.", "Rechte der Rolle Player: format.signs");
        contains(this.h.run("fmt perm default remove col", "fmt perm default"), "Standardrechte: format.colors entfernt.",
                "Standardrechte: format.books, command.help");
        contains(this.h.run("fmt perm nodes"), "format.books – Bücher formatieren", "book = format.books");
        contains(this.h.run("fmt perm default add foo"), "<red>Unbekannte Permission: foo");
        contains(this.h.run("fmt perm Bob allow"), "<red>Verwendung: /fmt perm \\<Spieler>");
        contains(this.h.run("Bob: /fmt perm nodes"), DENIED);
    }

    @Test
    void guiAndClaimAreForPlayersOnly() {
        contains(this.h.run("fmt gui"), "[CONSOLE] <gold>[Format] <red>Nur Spieler");
        contains(this.h.run("fmt claim ABC"), "[CONSOLE] <gold>[Format] <red>Die Konsole braucht keinen Claim.");
        // Reads the 12-character claim code from the output collected so far.
        final Matcher m = Pattern.compile("Claim-Code: ([A-Z2-9]{12})").matcher(String.join("\n", this.h.out));
        assertTrue(m.find());
        this.h.run("join Bob", "join Mia");
        contains(this.h.run("Bob: /fmt claim FALSCH"), "<red>Falscher Claim-Code.");
        // The lowercased code is still accepted, and a second claim afterwards is refused.
        contains(this.h.run("Bob: /fmt claim " + m.group(1).toLowerCase()), "<green>Du bist jetzt Owner.");
        contains(this.h.run("Mia: /fmt claim " + m.group(1)), "<red>Es ist kein Claim möglich");
        contains(this.h.run("Bob: /fmt gui"), "[Bob] inventory: NorleVio - Verwaltung");
    }

    @Test
    void unknownSubcommandGetsAMessage() {
        contains(this.h.run("fmt tanzen"), "<red>Unbekannter Unterbefehl: tanzen.");
    }

    @Test
    void tabCompletesWhatTheSenderMayUse() {
        this.h.run("join Bob");
        // Bob gets claim because a claim is possible but no management commands, while the console
        // gets cfg, role and perm but no player-only subcommands.
        contains(this.h.run("tab Bob fmt "), "[Bob] tab: info, help, colors, preview, name, unname, claim\n");
        contains(this.h.run("tab CONSOLE fmt "), "[CONSOLE] tab: info, help, colors, preview, cfg, role, perm\n");
        contains(this.h.run("tab CONSOLE fmt cfg r"), "[CONSOLE] tab: reload, rainbow, reverseRainbow, randomColors\n");
        contains(this.h.run("tab CONSOLE fmt perm B"), "[CONSOLE] tab: Bob\n");
        contains(this.h.run("tab CONSOLE fmt perm Bob d"), "[CONSOLE] tab: deny\n");
        contains(this.h.run("tab CONSOLE fmt perm role admin add admin."), "admin.config, admin.roles");
        // cfg is not among Bob's subcommands, so no options are offered after it.
        contains(this.h.run("tab Bob fmt cfg "), "[Bob] tab: \n");
    }
}
