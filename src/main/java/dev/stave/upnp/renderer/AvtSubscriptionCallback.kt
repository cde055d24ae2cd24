/*
 * Receives GENA events from a jUPnP AVTransport subscription on a remote service and passes each
 * LastChange payload to the renderer. It also logs lifecycle changes through the renderer. Events
 * arrive on jUPnP's threads, so parsing is handed off by launching a coroutine in the renderer's
 * scope on queueCtx instead of running on the callback thread.
 */
package dev.stave.upnp.renderer

import kotlinx.coroutines.launch
import org.jupnp.controlpoint.SubscriptionCallback
import org.jupnp.model.gena.CancelReason
import org.jupnp.model.gena.GENASubscription
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.meta.RemoteService

/**
 * AVTransport LastChange subscription.
 * The actual parsing is delegated to [RemoteUpnpRenderer.onAvtLastChange].
 */
class AvtSubscriptionCallback(
    svc: RemoteService,
    private val renderer: RemoteUpnpRenderer,
) : SubscriptionCallback(svc) {

    override fun established(s: GENASubscription<*>) {
        renderer.log("AVT subscription established")
    }

    override fun ended(s: GENASubscription<*>, reason: CancelReason?, resp: UpnpResponse?) {
        renderer.log("AVT subscription ended reason=$reason rc=${resp?.statusCode}")
    }

    override fun eventReceived(s: GENASubscription<*>) {
        // Events with no LastChange variable, or whose value is not a String, are dropped
        // silently.
        val raw = s.currentValues["LastChange"]?.value as? String
            ?: return
        renderer.scope.launch(renderer.queueCtx) { renderer.onAvtLastChange(raw) }
    }

    override fun eventsMissed(s: GENASubscription<*>, count: Int) {
        renderer.log("AVT subscription missed $count event(s) — state may be stale")
    }

    override fun failed(
        s: GENASubscription<*>?,
        resp: UpnpResponse?,
        ex: Exception?,
        defaultMsg: String,
    ) {
        // When ex is null, orEmpty yields an empty string, so the message is defaultMsg followed
        // by a trailing space.
        val msg = defaultMsg + " " + ex?.message.orEmpty()
        renderer.log("AVT subscription failed: $msg")
    }
}
