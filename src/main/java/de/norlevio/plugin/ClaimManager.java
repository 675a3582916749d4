/*
 * Lets the first owner be claimed with a one-time code while no owner exists. announceIfNeeded
 * creates a 12-character code and writes it only to the server log, or clears the code when
 * claiming is disabled or an owner exists. tryClaim checks the code under the instance lock and
 * counts failures per player and in total. On a match it hands off to access control to record the
 * owner and then clears the code. The counters live only in this object and are never reset here.
 */
package de.norlevio.plugin;

import de.norlevio.core.AccessControl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Claim-Code fuer den ersten Owner.
 *
 * <p>Solange noch kein Owner existiert, wird ein Code erzeugt, der nur in der
 * Konsole steht. Wer ihn eintraegt, wird Owner; danach ist der Code ungueltig.</p>
 */
public final class ClaimManager {

    /**
     * The alphabet has 32 characters, so each of the 12 positions carries 5 bits, 60 bits per
     * code.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // ohne 0/O, 1/I
    private static final int MAX_PER_PLAYER = 5;
    private static final int MAX_TOTAL = 20;

    private final FormatPlugin plugin;
    private final SecureRandom random = new SecureRandom();
    /**
     * Failed attempts per player UUID. Together with totalAttempts this limits guessing.
     */
    private final Map<UUID, Integer> attempts = new HashMap<>();
    private int totalAttempts;

    private String code;

    public ClaimManager(FormatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Erzeugt – wenn noetig – einen Code und kuendigt ihn an. */
    public void announceIfNeeded() {
        // Clearing the code here also closes any open claim when an owner exists or claiming is
        // switched off at the next call.
        if (!plugin.settings().claimEnabled() || plugin.access().hasOwner()) {
            code = null;
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Each call draws a fresh code and replaces the one announced before it.
        for (int i = 0; i < 12; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        code = sb.toString();

        Logger log = plugin.getLogger();
        log.warning("==================================================================");
        log.warning(" NorleVio: Es gibt noch keinen Owner!");
        log.warning(" Claim-Code: " + code);
        log.warning(" Im Spiel eingeben:  /fmt claim " + code);
        log.warning(" Oder hier in der Konsole:  fmt role <Spielername> owner");
        log.warning("==================================================================");
    }

    public boolean isOpen() {
        // The owner check is repeated here, so a role set through the console closes the claim
        // even while the code is still stored.
        return code != null && !plugin.access().hasOwner();
    }

    /** Versucht den Claim. Vergleich ist konstant-zeitig (MessageDigest.isEqual). */
    public synchronized AccessControl.Result tryClaim(Player player, String given) {
        if (!isOpen()) {
            return AccessControl.Result.fail("Es ist kein Claim möglich (Owner existiert bereits oder Claim ist deaktiviert).");
        }

        // The limits are checked before comparing. After 20 total failures, or 5 from one player,
        // even the correct code is refused for as long as this object lives.
        if (totalAttempts >= MAX_TOTAL
                || attempts.getOrDefault(player.getUniqueId(), 0) >= MAX_PER_PLAYER) {
            return AccessControl.Result.fail(
                    "Zu viele Fehlversuche. Starte den Server neu oder nutze die Konsole: fmt role <Spieler> owner");
        }

        // Trimming and uppercasing let " abcd…" match the uppercase code. Null input counts as a
        // failed attempt.
        boolean match = given != null && MessageDigest.isEqual(
                code.getBytes(StandardCharsets.UTF_8),
                given.trim().toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));

        if (!match) {
            totalAttempts++;
            attempts.merge(player.getUniqueId(), 1, Integer::sum);
            plugin.getLogger().warning("Falscher Claim-Code von " + player.getName());
            return AccessControl.Result.fail("Falscher Claim-Code.");
        }

        AccessControl.Result result = plugin.access().claimOwner(player.getUniqueId(), player.getName());
        // If claimOwner fails, the code stays set, so the claim remains open for another attempt.
        if (result.ok()) {
            code = null; // einmal pro Lauf
            plugin.getLogger().info(player.getName() + " (" + player.getUniqueId() + ") wurde per Claim-Code zum Owner.");
        }
        return result;
    }
}
