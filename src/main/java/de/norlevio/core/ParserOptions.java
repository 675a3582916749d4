package de.norlevio.core;

/**
 * Stellgrößen des Parsers: Paletten, Grenzen, Fettmodus, Salt.
 */
public record ParserOptions(
        int maxInputLength,
        int maxSegments,
        BoldMode boldMode,
        int[] rainbowPalette,
        int[] alternatingPalette,
        int[] randomPalette,
        long seedSalt
) {
    /** Wie Fett gerendert wird. */
    public enum BoldMode {
        /** Fett auf jedem Zeichen. */
        NATIVE,
        /** Abgestuftes Fett: je nach Stufe nur ein Teil der Zeichen fett. */
        GRADED
    }

    /**
     * Limits: 4096 input characters, 400 segments. Bold mode is graded and the salt is 0, so seeds
     * depend only on text and context.
     */
    public static ParserOptions defaults() {
        return new ParserOptions(
                4096,
                400,
                BoldMode.GRADED,
                Palettes.smoothRainbow(12),
                new int[]{0xFF5555, 0xFFFF55, 0x5555FF, 0x55FF55},
                new int[]{0xFF5555, 0xFFAA00, 0xFFFF55, 0x55FF55, 0x55FFFF, 0x5555FF, 0xAA00AA, 0xFF55FF},
                0L);
    }

    public ParserOptions withMaxSegments(int max)  {
        // At least one segment is always allowed, so degraded mode always has a segment to append
        // to.
        return new ParserOptions(maxInputLength, Math.max(1, max), boldMode,
                rainbowPalette, alternatingPalette, randomPalette, seedSalt);
    }
    public ParserOptions withBoldMode(BoldMode m) {
        return new ParserOptions(maxInputLength, maxSegments, m,
                rainbowPalette, alternatingPalette, randomPalette, seedSalt);
    }
}
