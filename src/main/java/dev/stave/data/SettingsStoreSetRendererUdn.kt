/*
 * Saves a trimmed renderer UDN only when it is non-blank and differs from the current value.
 */
package dev.stave.data

internal suspend fun SettingsStore.setRendererUdn(udn: String) {
    val trimmed = udn.trim()
    if (trimmed.isNotEmpty() && _rendererUdn.value != trimmed) {
        _rendererUdn.value = trimmed
        saveToDisk()
    }
}
