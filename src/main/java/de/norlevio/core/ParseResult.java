package de.norlevio.core;

import java.util.List;
import java.util.Set;

/**
 * Ergebnis des Parsens: Segmente, normalisierter reiner Text, verwendete
 * Features, unbekannte {@code @}-Codes (für Tippfehler-Feedback) sowie Flags.
 *
 * @param original Original-Eingabe
 * @param segments geordnete Segmente (leer bei leerer Eingabe)
 * @param plain    normalisierter Text ohne Codes
 * @param features verwendete Effekt-Features
 * @param unknown  unbekannte {@code @}-Sequenzen inkl. {@code @}
 * @param changed  Die Eingabe wurde interpretiert: mindestens ein bekannter
 *                 Formatcode, ein {@code @@}/{@code @_}-Escape oder eine gültige
 *                 HEX-Farbe. Unbekannte Codes/Wörter allein setzen dieses Flag nicht.
 * @param degraded Segmentlimit griff (Möglichst-gute-Farben-Modus)
 * @param tooLong  Eingabe überschritt die Längengrenze
 */
public record ParseResult(String original, List<Segment> segments,
                          String plain, Set<Feature> features,
                          List<String> unknown,
                          boolean changed, boolean degraded, boolean tooLong) {

    /**
     * The plain text is the raw input, and no segments or features are reported; callers must
     * check tooLong before using the result.
     */
    static ParseResult tooLong(String original) {
        return new ParseResult(original, List.of(), original, Set.of(), List.of(),
                               false, false, true);
    }
}
