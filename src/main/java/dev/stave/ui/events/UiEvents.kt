package dev.stave.ui.events

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide ephemeral UI messages (toasts, snackbar text). Lets VMs / repos emit
 * short, user-facing messages without depending on a particular Composable host.
 *
 * `replay = 0` so late subscribers don't see stale messages.
 * `extraBufferCapacity = 4` with `DROP_OLDEST` so `post` never suspends; if a
 * collector falls behind, the oldest buffered message is dropped.
 */
class UiEvents {
    private val _messages = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Callers get a read-only view, so `post` is the only way to emit.
     */
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    fun post(message: String) {
        // If nothing is collecting, the message is lost because `replay` is 0.
        _messages.tryEmit(message)
    }
}
