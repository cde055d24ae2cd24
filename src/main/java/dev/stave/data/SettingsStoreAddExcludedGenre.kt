/*
 * Appends a trimmed genre to the excluded genres and saves settings; blank input is ignored.
 */
package dev.stave.data

import kotlinx.coroutines.flow.update

internal suspend fun SettingsStore.addExcludedGenre(genre: String) {
    val trimmed = genre.trim()
    if (trimmed.isEmpty()) return
    _randomExcludedGenres.update { it + trimmed }
    saveToDisk()
}
