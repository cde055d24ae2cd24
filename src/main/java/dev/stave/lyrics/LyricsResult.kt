/*
 * Sealed set of lyrics lookup outcomes: Loaded holds synced lines plus optional plain text, Error
 * holds a message, and the rest carry nothing.
 */
package dev.stave.lyrics

sealed interface LyricsResult {
    data object Loading : LyricsResult
    data class Loaded(val synced: List<LrcLine>, val plain: String?) : LyricsResult
    data object Instrumental : LyricsResult
    data object NotFound : LyricsResult
    data class Error(val message: String) : LyricsResult
    data object PrivacyDisabled : LyricsResult
}
