/*
 * Checks Decision parsing and the hue steps of Palettes.smoothRainbow.
 */
package de.norlevio.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CoreTest {

    @Test
    void decisionParseIgnoresCaseAndRejectsTheRest() {
        assertEquals(Decision.ALLOW, Decision.parse("allow"));
        // Parsing trims before comparing, so " Inherit " is found.
        assertEquals(Decision.INHERIT, Decision.parse(" Inherit "));
        assertNull(Decision.parse("erlauben"));
        assertNull(Decision.parse(null));
    }

    @Test
    void smoothRainbowGoesEvenlyRoundTheHueCircleFromRed() {
        assertArrayEquals(new int[]{0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF},
                Palettes.smoothRainbow(6));
        assertEquals(12, Palettes.smoothRainbow(12).length);
        // Step 1 of 12 gives hue 0.5, sector 0, up = round(127.5) = 128, so red 255, green 0x80,
        // blue 0.
        assertEquals(0xFF8000, Palettes.smoothRainbow(12)[1]);
    }
}
