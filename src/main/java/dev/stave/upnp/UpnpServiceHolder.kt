package dev.stave.upnp

import dev.stave.domain.model.MediaServer
import dev.stave.domain.model.RemoteRenderer
import kotlinx.coroutines.flow.StateFlow
import org.jupnp.controlpoint.ControlPoint
import org.jupnp.model.meta.LocalDevice
import org.jupnp.model.meta.RemoteDevice

/**
 * Both lists are StateFlows, so a collector gets the current list at once, then each change.
 */
interface UpnpServiceHolder {
    val servers: StateFlow<List<MediaServer>>
    val renderers: StateFlow<List<RemoteRenderer>>
    fun start()
    fun stop()
    fun rescan()

    // Live jUPnP `ControlPoint`, or null when the service is not running.
    val controlPoint: ControlPoint?

    // Looks a discovered device up by its UDN; null if it is not currently known.
    fun findDevice(udn: String): RemoteDevice?

    // Register / unregister local UPnP devices with the same ControlPoint.
    fun registerLocalDevice(device: LocalDevice): Boolean
    fun unregisterLocalDevice(device: LocalDevice)
}
