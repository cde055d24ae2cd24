package dev.stave.data

internal suspend fun SettingsStore.addExcludedGenre(genre: String) {
    val trimmed = genre.trim()
    // Blank genres change nothing and are not saved.
    if (trimmed.isEmpty()) return
    _randomExcludedGenres.value = _randomExcludedGenres.value + trimmed
    saveToDisk()
}
