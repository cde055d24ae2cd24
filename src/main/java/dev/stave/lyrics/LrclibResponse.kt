package dev.stave.lyrics

import kotlinx.serialization.Serializable

/** The fields of an LRCLIB `/api/get` answer that [LyricsRepository] reads; others are ignored. */
@Serializable
data class LrclibResponse(
    val instrumental: Boolean = false,
    val plainLyrics: String? = null,
    val syncedLyrics: String? = null,
)
