/*
 * Forwards RenderingControl LastChange events from a jUPnP subscription to the renderer's
 * parseRcLastChange. The call is launched in the renderer's scope on queueCtx, the same context
 * the AVTransport callback uses. The established, ended and eventsMissed callbacks do nothing;
 * only failures are logged.
 */
package dev.stave.upnp.renderer

import kotlinx.coroutines.launch
import org.jupnp.controlpoint.SubscriptionCallback
import org.jupnp.model.gena.CancelReason
import org.jupnp.model.gena.GENASubscription
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.meta.RemoteService

/**
 * RenderingControl LastChange subscription. The parsing is delegated to
 * [RemoteUpnpRenderer.parseRcLastChange].
 */
class RcSubscriptionCallback(
    svc: RemoteService,
    private val renderer: RemoteUpnpRenderer,
) : SubscriptionCallback(svc) {

    override fun established(s: GENASubscription<*>) = Unit

    override fun ended(s: GENASubscription<*>, reason: CancelReason?, resp: UpnpResponse?) = Unit

    override fun eventReceived(s: GENASubscription<*>) {
        // A missing LastChange or a non-String value ends handling without logging.
        val raw = s.currentValues["LastChange"]?.value as? String
            ?: return
        renderer.scope.launch(renderer.queueCtx) { renderer.parseRcLastChange(raw) }
    }

    override fun eventsMissed(s: GENASubscription<*>, count: Int) = Unit

    override fun failed(
        s: GENASubscription<*>?,
        resp: UpnpResponse?,
        ex: Exception?,
        defaultMsg: String,
    ) {
        // Only jUPnP's default message is logged; the response and exception are ignored.
        renderer.log("RC subscription failed: $defaultMsg")
    }
}
