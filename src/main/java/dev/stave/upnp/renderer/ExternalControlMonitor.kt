package dev.stave.upnp.renderer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Records when an external controller last sent a command to the local renderer, as a
 * wall-clock timestamp in milliseconds (0 until the first command).
 */
class ExternalControlMonitor {
    private val _lastCommandAtMs = MutableStateFlow(0L)
    val lastCommandAtMs: StateFlow<Long> = _lastCommandAtMs.asStateFlow()

    /**
     * Each call overwrites the previous timestamp. StateFlow emits only on a changed value, so
     * calls within one millisecond notify once.
     */
    fun markExternalCommand() {
        _lastCommandAtMs.value = System.currentTimeMillis()
    }

    companion object {
        /** How long after an external command the external controller counts as active. */
        const val EXTERNAL_ACTIVE_WINDOW_MS = 30_000L
    }
}
