/*
 * Lyrics view state, defaulting to no track, Loading, and line index -1.
 */
package dev.stave.lyrics

import dev.stave.domain.model.DidlItem

data class LyricsUiState(
    val track: DidlItem.Track? = null,
    val result: LyricsResult = LyricsResult.Loading,
    val currentLineIndex: Int = -1,
)
