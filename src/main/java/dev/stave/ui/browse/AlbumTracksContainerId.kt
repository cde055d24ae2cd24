package dev.stave.ui.browse

object AlbumTracksContainerId {

    const val PREFIX = "midebex:album-tracks:"

    /** [artist] may be null; an empty string stands in for it in the encoded form. */
    fun encode(title: String, artist: String?): String =
        "$PREFIX$title$SEPARATOR${artist ?: ""}"

    /** Returns the title and the artist, the latter null when missing or blank. */
    fun decode(id: String): Pair<String, String?> =
        id.removePrefix(PREFIX).split(SEPARATOR, limit = 2)
            .let { parts -> parts[0] to parts.getOrNull(1)?.takeIf { it.isNotBlank() } }

    /**
     * encode("A", null) gives "midebex:album-tracks:A|||", which decodes back to ("A", null).
     */
    private const val SEPARATOR = "|||"
}
