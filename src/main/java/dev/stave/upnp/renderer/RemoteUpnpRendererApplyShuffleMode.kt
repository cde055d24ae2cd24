/*
 * Switches shuffle, saving the queue order before shuffling and restoring it on disable, then
 * sends the new play mode to the renderer and republishes the queue.
 */
package dev.stave.upnp.renderer

import kotlinx.coroutines.flow.update

internal suspend fun RemoteUpnpRenderer.applyShuffleMode(enabled: Boolean) {
    if (enabled != _state.value.shuffleEnabled && queue.isNotEmpty()) {
        if (enabled) {
            preShuffleOrder = queue.toList()
            shuffleTailAfterCurrent()
        } else {
            preShuffleOrder?.let { restoreOrder(it) }
            preShuffleOrder = null
        }
    }
    // Drops any saved order even when no reorder ran, such as when the queue is empty.
    if (!enabled) preShuffleOrder = null
    _state.update { it.copy(shuffleEnabled = enabled) }
    invokeAvtAction("SetPlayMode", mapOf("NewPlayMode" to remotePlayMode()))
    if (queue.isNotEmpty()) {
        publishQueueState()
        preloadNextIfAny()
    }
}
