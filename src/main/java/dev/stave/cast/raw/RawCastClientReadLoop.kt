package dev.stave.cast.raw

import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Runs the client's frame-reading loop for the socket in its own coroutine.
internal fun RawCastClient.launchReadLoop(scope: CoroutineScope, sock: SSLSocket): Job =
    scope.launch { readLoop(sock) }
