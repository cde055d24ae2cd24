package dev.stave.ui.albuminfo

/** State of the album-notes fetch for one track. */
sealed interface AlbumInfoState {

    /** Nothing requested. */
    data object Idle : AlbumInfoState

    /** Fetch in flight. */
    data object Loading : AlbumInfoState

    /** The text came back. */
    data class Loaded(val text: String) : AlbumInfoState

    /** The fetch resolved, but returned no text (or failed). */
    data object Empty : AlbumInfoState
}
