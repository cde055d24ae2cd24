package dev.stave.ui.copy

/**
 * Centralised user-facing copy, so wording can be refined in one place.
 *
 * Single-arg formatters are provided for the cases that need a track
 * name interpolated.
 */
object UserMessages {
    /**
     * `const val` copy is inlined into callers. The formatters below use title-free wording when
     * the title is null, empty or whitespace only.
     */
    const val PARTY_EMPTY = "Your library didn't return any tracks to party with."
    const val RANDOM_FAILED = "Couldn't pick random tracks right now. Try again in a moment."
    const val LYRICS_UNAVAILABLE = "Lyrics service is unavailable right now."
    const val ALBUM_NOTES_EMPTY = "No album notes found for this album."

    /** Generic fallback message. */
    const val GENERIC = "Something went wrong. Try again in a moment."

    /** Playback failure message, naming the track when a title is given. */
    fun playbackFailed(title: String?): String =
        if (title.isNullOrBlank()) "Couldn't play this track."
        else "Couldn't play ‘$title’."

    /** Playback failure message for when the player skips to the next track. */
    fun playbackFailedSkipping(title: String?): String =
        if (title.isNullOrBlank()) "Couldn't play this track — skipping to the next one."
        else "Couldn't play ‘$title’ — skipping to the next track."
}
