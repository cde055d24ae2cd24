/*
 * Builds a jUPnP MediaRenderer device that exposes three services: AV transport, rendering control
 * and connection manager. One annotation binder reads each service class. Each service then gets a
 * manager that constructs its instance on demand from values captured in build. Both
 * LastChange-aware services receive the same Renderer, and the transport service also receives the
 * monitor. The connection manager advertises the listed audio sink formats and no source formats.
 */
package dev.stave.upnp.renderer

import dev.stave.domain.renderer.Renderer
import org.jupnp.binding.LocalServiceBindingException
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder
import org.jupnp.model.ValidationException
import org.jupnp.model.meta.DeviceDetails
import org.jupnp.model.meta.DeviceIdentity
import org.jupnp.model.meta.LocalDevice
import org.jupnp.model.meta.LocalService
import org.jupnp.model.meta.ManufacturerDetails
import org.jupnp.model.meta.ModelDetails
import org.jupnp.model.types.UDADeviceType
import org.jupnp.model.types.UDN
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser
import org.jupnp.support.connectionmanager.ConnectionManagerService
import org.jupnp.support.lastchange.LastChange
import org.jupnp.support.lastchange.LastChangeAwareServiceManager
import org.jupnp.support.model.ProtocolInfos
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser
import org.jupnp.model.DefaultServiceManager

/**
 * Builds the jUPnP [LocalDevice] descriptor for Midebex's UPnP MediaRenderer.
 */
object MidebexMediaRendererDevice {

    // Audio formats accepted as a sink over HTTP GET
    private val SINK_PROTOCOL_INFO = listOf(
        "http-get:*:audio/mpeg:*",
        "http-get:*:audio/mp4:*",
        "http-get:*:audio/aac:*",
        "http-get:*:audio/flac:*",
        "http-get:*:audio/x-flac:*",
        "http-get:*:audio/wav:*",
        "http-get:*:audio/x-wav:*",
        "http-get:*:audio/x-aiff:*",
        "http-get:*:audio/ogg:*",
        "http-get:*:audio/opus:*",
        "http-get:*:audio/x-ms-wma:*",
        "http-get:*:audio/dsd:*",
        "http-get:*:audio/x-dsf:*",
        "http-get:*:audio/x-dff:*",
    ).joinToString(",")

    /**
     * The casts below are unchecked because binder.read returns an untyped LocalService. The
     * binder can throw LocalServiceBindingException, and the LocalDevice constructor can throw
     * ValidationException.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(ValidationException::class, LocalServiceBindingException::class)
    fun build(
        udn: String,
        friendlyName: String,
        renderer: Renderer,
        monitor: ExternalControlMonitor,
        version: String? = null,
    ): LocalDevice {
        val binder = AnnotationLocalServiceBinder()

        // This is created once per build and captured by createServiceInstance, so any instance
        // made by this manager shares this LastChange.
        val avtLastChange = LastChange(AVTransportLastChangeParser())
        val avtService: LocalService<MidebexAVTransportService> =
            binder.read(MidebexAVTransportService::class.java) as LocalService<MidebexAVTransportService>
        // The manager builds the service instance when first needed. The parser lets it read the
        // LastChange state variable for eventing.
        avtService.manager = object : LastChangeAwareServiceManager<MidebexAVTransportService>(
            avtService, AVTransportLastChangeParser()
        ) {
            override fun createServiceInstance(): MidebexAVTransportService =
                MidebexAVTransportService(avtLastChange, renderer, monitor)
        }

        // This is kept separate from the transport LastChange because its parser handles the
        // rendering-control event schema instead.
        val rcLastChange = LastChange(RenderingControlLastChangeParser())
        val rcService: LocalService<MidebexRenderingControlService> =
            binder.read(MidebexRenderingControlService::class.java) as LocalService<MidebexRenderingControlService>
        rcService.manager = object : LastChangeAwareServiceManager<MidebexRenderingControlService>(
            rcService, RenderingControlLastChangeParser()
        ) {
            override fun createServiceInstance(): MidebexRenderingControlService =
                MidebexRenderingControlService(rcLastChange, renderer)
        }

        val cmService: LocalService<ConnectionManagerService> =
            binder.read(ConnectionManagerService::class.java) as LocalService<ConnectionManagerService>
        // ProtocolInfos splits the comma-joined list back into one entry per MIME type.
        val sinkProtocols = ProtocolInfos(SINK_PROTOCOL_INFO)
        // The source list is left empty because this device only receives streams over HTTP GET.
        val sourceProtocols = ProtocolInfos()
        // The connection manager has no LastChange state, so the plain manager is enough.
        cmService.manager = object : DefaultServiceManager<ConnectionManagerService>(cmService) {
            override fun createServiceInstance(): ConnectionManagerService =
                ConnectionManagerService(sourceProtocols, sinkProtocols)
        }

        // If version is null or blank, such as "" or "  ", takeIf yields null and the elvis
        // operator substitutes MIDEBEX_VERSION.
        return LocalDevice(
            DeviceIdentity(UDN.valueOf(udn)),
            UDADeviceType("MediaRenderer", 1),
            DeviceDetails(
                friendlyName,
                ManufacturerDetails("Sample Vendor", "https://vendor.example"),
                ModelDetails(
                    "Midebex Music Player",
                    "Midebex Music Player — UPnP MediaRenderer",
                    version?.takeIf { it.isNotBlank() } ?: MIDEBEX_VERSION,
                ),
            ),
            arrayOf(avtService, rcService, cmService),
        )
    }

    /**
     * This is the model number reported when the caller supplies no usable version.
     */
    private const val MIDEBEX_VERSION = "0.4.0"
}
