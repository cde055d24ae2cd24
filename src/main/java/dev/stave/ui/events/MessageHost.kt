package dev.stave.ui.events

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Collects [UiEvents.messages] from the moment it is built, so a message posted before the window
 * shows waits here for the snackbar instead of being lost.
 */
class MessageHost(uiEvents: UiEvents) {
    private val inbox = Channel<String>(Channel.UNLIMITED)
    val messages: Flow<String> = inbox.receiveAsFlow()

    init {
        CoroutineScope(Dispatchers.Unconfined).launch { uiEvents.messages.collect { inbox.send(it) } }
    }
}

/** Shows each message of [host] as a snackbar, one after another. */
@Composable
fun MessageSnackbar(host: MessageHost) {
    val state = remember { SnackbarHostState() }
    LaunchedEffect(host) { host.messages.collect { state.showSnackbar(it) } }
    SnackbarHost(state)
}
