package dev.stave.domain.model

/**
 * Parse a comma / semicolon / slash / backslash-separated genre string into a trimmed list.
 *
 * Handles variants such as:
 *   - `"Tape / Country"`        (with spaces around slash)
 *   - `"Swing//Hard Bop"`       (double slash)
 *   - `"Jazz, Pop"` or `"Jazz; Pop"`
 *   - `"Swing\\Hard Bop"`       (double backslash)
 *
 * Null / blank input yields an empty list.
 */
fun parseGenres(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    val normalised = raw
        .replace("//", "/")
        .replace("\\\\", "\\")
    // Every separator splits, so "Tape / Country" gives ["Tape", "Country"]; blank pieces between
    // adjacent separators are dropped.
    return normalised.split(',', ';', '/', '\\')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}
