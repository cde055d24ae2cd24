package dev.stave.upnp

import org.jupnp.UpnpService
import org.jupnp.model.message.StreamRequestMessage
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.message.gena.OutgoingSubscribeResponseMessage
import org.jupnp.protocol.sync.ReceivingSubscribe

/**
 * A jUPnP [ReceivingSubscribe] that refuses GENA CALLBACK URLs that [callbackRejection] rejects for the
 * subscribing peer. Rejected requests are answered with 412 without creating the subscription; valid
 * subscriptions pass through to the default behaviour untouched.
 */
internal class PeerOnlyReceivingSubscribe(
    service: UpnpService,
    message: StreamRequestMessage,
) : ReceivingSubscribe(service, message) {

    override fun executeSync(): OutgoingSubscribeResponseMessage? {
        val request = inputMessage
        val callbacks = request.headers[CALLBACK_HEADER]
        if (!callbacks.isNullOrEmpty()) {
            // The TCP peer the request came from, to compare the callback host against.
            val peer = request.connection?.remoteAddress
            // Several CALLBACK header values are joined into one string, so the check sees every
            // URL. The peer may be null when there is no connection.
            val reason = callbackRejection(callbacks.joinToString(""), peer)
            if (reason != null) {
                println("[MidebexUPnP] Refused event subscription: $reason")
                // Returning before super.executeSync() means no subscription is registered.
                return OutgoingSubscribeResponseMessage(UpnpResponse.Status.PRECONDITION_FAILED)
            }
        }
        return super.executeSync()
    }

    private companion object {
        const val CALLBACK_HEADER = "CALLBACK"
    }
}
