/*
 * Links each formatting effect to one Module constant. Codes stores a Feature in every code
 * definition except reset, so a code's module is reached through its feature.
 */
package de.norlevio.core;

/**
 * Formatierungseffekte mit ihrem zugehörigen Modul.
 */
public enum Feature {
    COLOR(Module.COLORS),
    HEX(Module.HEX_COLORS),
    RAINBOW(Module.RAINBOW),
    RAINBOW_REVERSE(Module.REVERSE_RAINBOW),
    RANDOM(Module.RANDOM_COLORS),
    ALTERNATING(Module.ALTERNATING_COLORS),
    BOLD(Module.BOLD),
    ITALIC(Module.ITALIC),
    OBFUSCATED(Module.OBFUSCATED),
    UNDERLINE(Module.UNDERLINE),
    STRIKETHROUGH(Module.STRIKETHROUGH);

    private final Module module;

    Feature(Module module) {
        this.module = module;
    }

    public Module module() {
        return module;
    }
}
