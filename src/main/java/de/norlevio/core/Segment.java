package de.norlevio.core;

/**
 * Ein einzelnes formatiertes Textstück.
 */
public record Segment(
        String text,
        Integer rgb,
        boolean bold,
        boolean italic,
        boolean obfuscated,
        boolean underlined,
        boolean strikethrough
) {
}
