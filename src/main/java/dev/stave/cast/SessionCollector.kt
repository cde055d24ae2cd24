package dev.stave.cast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class SessionCollector(
    private val renderer: CastRenderer,
    private val scope: CoroutineScope,
) : FlowCollector<CastSession?> {
    override suspend fun emit(sess: CastSession?) {
        // Sessions for other devices, and a null session, are ignored, so nothing below runs for
        // them.
        if (sess == null || sess.deviceId != renderer.targetDeviceId) return
        // Mark the receiver as empty when it reports no media or can't be queried.
        val remote = runCatching { sess.backing.mediaStatus }.getOrNull()
        // This only clears the flag and never sets it true.
        if (remote?.media == null) {
            renderer.hasMediaOnReceiver = false
        }
        // (Re)register the media-status listener for this session.
        runCatching { sess.backing.registerListener(renderer.spontaneousListener) }
            .onFailure { e ->
                System.err.println("[MidebexCast/Renderer] registerListener failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        // Read the receiver's volume, retrying with backoff.
        scope.launch {
            // Delays run 250, 375, 562, 843, 1264, 1896, then cap at 2000 ms, for eight tries in
            // all.
            var delayMs = 250L
            repeat(8) { _ ->
                if (renderer.volumeUserOverride) return@launch
                if (renderer.syncVolumeFromDevice(sess.backing)) return@launch
                delay(delayMs)
                delayMs = (delayMs * 3 / 2).coerceAtMost(2000L)
            }
            System.err.println("[MidebexCast/Renderer] volume sync exhausted retries — slider may not match receiver until user touches it")
        }
        // Bootstrap metadata from remote status until the state has a current track.
        scope.launch {
            // Up to five polls, 400 ms apart, that stop as soon as a current track exists.
            repeat(5) { attempt ->
                if (renderer._state.value.current != null) return@launch
                delay(400)
                runCatching { sess.backing.mediaStatus }
                    .onSuccess { status -> if (status != null) renderer.onMediaStatus(status) }
                    .onFailure {
                        System.err.println("[MidebexCast/Renderer] metadata bootstrap attempt ${attempt + 1} failed: ${it.message}")
                    }
            }
        }
    }
}
