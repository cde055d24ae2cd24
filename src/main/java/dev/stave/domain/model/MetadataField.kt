/*
 * Lists the configurable metadata fields, each pairing a settings key and a display label with
 * whether it is shown by default. The companion builds the default-visible set once from the
 * entries and maps a stored key string back to its entry.
 */
package dev.stave.domain.model

/**
 * A configurable metadata field, pairing a stable settings key with a
 * human label and a default visibility.
 */
enum class MetadataField(val key: String, val label: String, val defaultOn: Boolean) {
    /**
     * Declaration order sets the order of entries, and so the search order of fromKey; keys must
     * stay distinct, because fromKey returns the first match.
     */
    TITLE("title", "Title", defaultOn = true),
    ARTIST("artist", "Artist", defaultOn = true),
    ALBUM_ARTIST("albumArtist", "Album artist", defaultOn = true),
    ALBUM("album", "Album", defaultOn = true),
    COMPOSER("composer", "Composer", defaultOn = true),
    CONDUCTOR("conductor", "Conductor", defaultOn = true),
    PERFORMER("performer", "Performer", defaultOn = true),
    ORCHESTRA("orchestra", "Orchestra", defaultOn = true),
    ENSEMBLE("ensemble", "Ensemble", defaultOn = true),
    CHOIR("choir", "Choir", defaultOn = false),
    SOLOIST("soloist", "Soloist", defaultOn = false),
    GENRE("genre", "Genre", defaultOn = true),
    DATE("date", "Date", defaultOn = true),
    ORIGINAL_DATE("originalDate", "Original release", defaultOn = false),
    WORK("work", "Work", defaultOn = true),
    GROUP("group", "Group", defaultOn = false),
    DISC_SUBTITLE("discSubtitle", "Disc subtitle", defaultOn = false),
    LABEL("label", "Label", defaultOn = false),
    CATALOG("catalog", "Catalog", defaultOn = false),
    TRACK_NUMBER("trackNumber", "Track number", defaultOn = true),
    DISC_NUMBER("discNumber", "Disc number", defaultOn = true),
    DURATION("duration", "Duration", defaultOn = true),
    FORMAT("format", "Format", defaultOn = true),
    SAMPLE_RATE("sampleRate", "Sample rate", defaultOn = true),
    BIT_DEPTH("bitDepth", "Bit depth", defaultOn = true),
    BITRATE("bitrate", "Bitrate", defaultOn = false),
    CHANNELS("channels", "Channels", defaultOn = false),
    FILE_SIZE("fileSize", "File size", defaultOn = false),
    ;

    /**
     * The defaults set is computed once, when the companion is first used; with these 28 entries
     * it holds the 18 marked defaultOn = true.
     */
    companion object {
        /** Default-visible subset, derived from [defaultOn]. */
        val defaults: Set<MetadataField> = entries.filter { it.defaultOn }.toSet()

        /**
         * Scans the entries comparing the exact, case-sensitive key, so an unknown key or a
         * differently cased one such as "Title" returns null instead of throwing.
         */
        fun fromKey(key: String): MetadataField? = entries.firstOrNull { it.key == key }
    }
}
