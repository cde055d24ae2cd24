/*
 * Records a Cast receiver's host under its trimmed id, keeping entries ordered oldest to newest
 * and capped, and writes settings only when the stored map actually changed.
 */
package dev.stave.data

import kotlinx.coroutines.flow.update

internal suspend fun SettingsStore.setLastKnownHost(
    id: String,
    host: String,
    friendlyName: String,
    port: Int,
) {
    val key = id.trim()
    // Keys containing tabs or newlines are refused outright, while the friendly name just has them
    // replaced with spaces.
    if (key.isEmpty() || host.isBlank() || '\t' in key || '\n' in key) return
    val entry = LastKnownCastHost(
        friendlyName = friendlyName.replace('\t', ' ').replace('\n', ' '),
        host = host.trim(),
        port = port,
    )
    var changed = false
    _lastKnownHosts.update { current ->
        if (current.keys.lastOrNull() == key && current[key] == entry) {
            current
        } else {
            changed = true
            // Re-insert at the end so key order reflects last-seen, then
            // keep only the newest 24 entries.
            val next = current.toMutableMap()
            next.remove(key)
            next[key] = entry
            // When a new key pushes the map past the cap, takeLast drops the first, least recently
            // seen, entry.
            next.entries.toList().takeLast(SettingsStore.MAX_LAST_KNOWN_HOSTS).associate { it.toPair() }
        }
    }
    if (changed) saveToDisk()
}
