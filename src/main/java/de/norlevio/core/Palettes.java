package de.norlevio.core;

/**
 * Farbpaletten für die Regenbogen-Effekte.
 */
public final class Palettes {

    private Palettes() {}

    /** Die Vanilla-Chatfarben in Regenbogen-Reihenfolge, von Rot bis Hellviolett. */
    public static int[] vanillaRainbow() {
        return new int[]{0xFF5555, 0xFFAA00, 0xFFFF55, 0x55FF55, 0x55FFFF, 0x5555FF, 0xAA00AA, 0xFF55FF};
    }

    /** {@code steps} Farben gleichmäßig über den Farbkreis, beginnend bei Rot. */
    public static int[] smoothRainbow(int steps) {
        // A count below 1 still gives one colour, pure red.
        int n = Math.max(1, steps);
        int[] out = new int[n];
        // With 12 steps, i = 1 gives h = 0.5 and so 0xFF8000. h never reaches 6, because i stays
        // below n.
        for (int i = 0; i < n; i++) out[i] = hue(6.0 * i / n);
        return out;
    }

    /** Volle Sättigung und Helligkeit; {@code h} im Bereich 0 bis 6 (ein Sechstel je Grundton). */
    private static int hue(double h) {
        // Truncation picks the sector, and the remainder ramps one channel between 0 and 255.
        int sector = (int) h;
        int up = (int) Math.round((h - sector) * 255);
        int down = 255 - up;
        int r, g, b;
        switch (sector) {
            case 0 -> { r = 255; g = up; b = 0; }
            case 1 -> { r = down; g = 255; b = 0; }
            case 2 -> { r = 0; g = 255; b = up; }
            case 3 -> { r = 0; g = down; b = 255; }
            case 4 -> { r = up; g = 0; b = 255; }
            default -> { r = 255; g = 0; b = down; }
        }
        return (r << 16) | (g << 8) | b;
    }
}
