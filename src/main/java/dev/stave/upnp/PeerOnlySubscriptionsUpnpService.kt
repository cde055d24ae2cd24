/*
 * Builds a jUPnP service whose protocol factory hands incoming SUBSCRIBE requests to
 * PeerOnlyReceivingSubscribe; every other protocol comes from ProtocolFactoryImpl unchanged.
 */
package dev.stave.upnp

import org.jupnp.UpnpServiceConfiguration
import org.jupnp.UpnpServiceImpl
import org.jupnp.model.message.StreamRequestMessage
import org.jupnp.protocol.ProtocolFactory
import org.jupnp.protocol.ProtocolFactoryImpl
import org.jupnp.protocol.sync.ReceivingSubscribe

// UPnP service whose incoming subscriptions are handled by PeerOnlyReceivingSubscribe.
class PeerOnlySubscriptionsUpnpService(configuration: UpnpServiceConfiguration) : UpnpServiceImpl(configuration) {
    override fun createProtocolFactory(): ProtocolFactory = object : ProtocolFactoryImpl(this) {
        // The qualified this passes the outer service, because a bare this here would be the
        // anonymous factory.
        override fun createReceivingSubscribe(message: StreamRequestMessage): ReceivingSubscribe =
            PeerOnlyReceivingSubscribe(this@PeerOnlySubscriptionsUpnpService, message)
    }
}
