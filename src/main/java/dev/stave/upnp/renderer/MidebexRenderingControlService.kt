package dev.stave.upnp.renderer

import dev.stave.domain.renderer.Renderer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import org.jupnp.model.types.UnsignedIntegerFourBytes
import org.jupnp.model.types.UnsignedIntegerTwoBytes
import org.jupnp.support.lastchange.LastChange
import org.jupnp.support.model.Channel as UpnpChannel
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable

/**
 * UPnP RenderingControl. When a local UPnP client moves the volume slider or mutes, this
 * handler turns that into [Renderer.setVolume].
 *
 * Volume is in PERCENT (0..100). Mute is synthesized by jumping to 0 and remembering the
 * pre-mute level for unmute.
 *
 * Only the "Master" channel and instance 0 are supported. Get/Set on other channels are
 * ignored (reads return 0 / false).
 */
class MidebexRenderingControlService(
    private val lastChange: LastChange,
    private val renderer: Renderer,
) : AbstractAudioRenderingControl(lastChange) {

    /**
     * SupervisorJob keeps a failure in the volume collector from cancelling the action consumer,
     * and the reverse.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Fire-and-forget actions through a bounded channel drained by a single consumer coroutine, so
    // every failure is caught and ATTRIBUTED by name instead of vanishing into a detached Job's
    // suppressed exception.
    private val actions = Channel<Pair<String, suspend () -> Unit>>(64)

    init {
        scope.launch {
            // A single consumer runs queued actions one at a time in send order, so the last
            // volume command received is the last one applied.
            for ((name, block) in actions) {
                try {
                    block()
                } catch (e: CancellationException) {
                    throw e // a cancelled scope is shutdown, not an error
                } catch (t: Throwable) {
                    System.err.println(
                        "[MidebexRenderer/RC] $name threw: ${t.javaClass.simpleName}: ${t.message}"
                    )
                    t.printStackTrace(System.err)
                }
            }
        }
    }

    private val instanceId0 = UnsignedIntegerFourBytes(0)

    private fun enqueueAction(name: String, block: suspend () -> Unit) {
        // trySend never suspends, so the UPnP action returns at once. Once 64 actions are waiting,
        // new ones are dropped rather than blocking the caller.
        if (actions.trySend(name to block).isFailure) {
            System.err.println("[MidebexRenderer/RC] $name dropped: too many actions waiting")
        }
    }

    // Pushes Renderer.state.volumePercent into LastChange whenever it changes, from any source,
    // so subscribers see one coherent volume stream.
    //
    // Only VALUE CHANGES are forwarded, not every StateFlow re-emission: the renderer's state may be
    // re-emitted even when the volume didn't change, and forwarding each would push a no-op
    // volume event to all subscribers.
    private var lastVolume = -1
    init {
        scope.launch {
            renderer.state.collect { state ->
                val vol = state.volumePercent.coerceIn(0, 100)
                // lastVolume starts at -1, outside 0..100, so the first state always publishes.
                if (vol == lastVolume) return@collect
                lastVolume = vol
                runCatching {
                    // Mute is evented as volume 0, the same rule getMute applies.
                    lastChange.setEventedValue(
                        instanceId0,
                        RenderingControlVariable.Volume(ChannelVolume(UpnpChannel.Master, vol)),
                        RenderingControlVariable.Mute(ChannelMute(UpnpChannel.Master, vol == 0)),
                    )
                }.onFailure { t ->
                    System.err.println(
                        "[MidebexRenderer/RC] LastChange.setEventedValue threw: ${t.javaClass.simpleName}: ${t.message}"
                    )
                }
            }
        }
    }

    /**
     * Only instance 0 exists, and the instanceId arguments below are never checked.
     */
    override fun getCurrentInstanceIds(): Array<UnsignedIntegerFourBytes> = arrayOf(UnsignedIntegerFourBytes(0))

    override fun getCurrentChannels(): Array<UpnpChannel> = arrayOf(UpnpChannel.Master)

    override fun getMute(instanceId: UnsignedIntegerFourBytes, channelName: String): Boolean {
        // The channel name must match "Master" exactly, including case.
        if (channelName != "Master") return false
        return renderer.state.value.volumePercent == 0
    }

    private var preMuteVolume: Int? = null

    override fun setMute(
        instanceId: UnsignedIntegerFourBytes,
        channelName: String,
        desiredMute: Boolean,
    ) {
        if (channelName != "Master") return
        // This reads the state as it is now, so actions still waiting in the queue are not
        // reflected.
        val current = renderer.state.value.volumePercent
        if (desiredMute) {
            // Save the pre-mute level so unmute can restore it. If we're already at 0 there's
            // nothing to remember; an unmute with no remembered level does nothing.
            if (current > 0) preMuteVolume = current
            enqueueAction("setMute(on)") { renderer.setVolume(0) }
        } else {
            val restore = preMuteVolume ?: return
            // Clamping to at least 1 keeps an unmute from restoring silence.
            enqueueAction("setMute(off)") { renderer.setVolume(restore.coerceIn(1, 100)) }
        }
    }

    override fun getVolume(instanceId: UnsignedIntegerFourBytes, channelName: String): UnsignedIntegerTwoBytes {
        if (channelName != "Master") return UnsignedIntegerTwoBytes(0)
        return UnsignedIntegerTwoBytes(renderer.state.value.volumePercent.coerceIn(0, 100).toLong())
    }

    override fun setVolume(
        instanceId: UnsignedIntegerFourBytes,
        channelName: String,
        desiredVolume: UnsignedIntegerTwoBytes,
    ) {
        if (channelName != "Master") return
        // Requests above 100 clamp, so 150 becomes 100.
        val pct = desiredVolume.value.toInt().coerceIn(0, 100)
        // A move to 0 keeps the remembered level. For example, 40 then 0 then unmute restores 40.
        if (pct > 0) preMuteVolume = pct // everything above 0 is a "real" volume worth remembering
        enqueueAction("setVolume($pct)") { renderer.setVolume(pct) }
    }
}
