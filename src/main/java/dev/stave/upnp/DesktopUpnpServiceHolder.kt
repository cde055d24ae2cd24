/*
 * Tracks UPnP MediaServers and MediaRenderers on the LAN through a jUPnP stack, and lets the app
 * publish its own local devices on it. start() first limits which network interfaces jUPnP may use
 * through a system property, then picks a persisted HTTP port, builds and starts a
 * PeerOnlySubscriptionsUpnpService, attaches the registry listener, seeds from devices already
 * known and sends M-SEARCHes. The listener turns each added standard device into a domain
 * MediaServer or RemoteRenderer, keyed by UDN, in the matching StateFlow; a removal drops that UDN
 * from both lists. The nullable service field is the shared state: lookups, registration and
 * rescans check it before acting, and stop() clears it together with both lists.
 */
package dev.stave.upnp

import dev.stave.domain.model.MediaServer
import dev.stave.domain.model.RemoteRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.jupnp.DefaultUpnpServiceConfiguration
import org.jupnp.UpnpService
import org.jupnp.controlpoint.ControlPoint
import org.jupnp.model.message.header.DeviceTypeHeader
import org.jupnp.model.meta.LocalDevice
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.types.UDADeviceType
import org.jupnp.registry.DefaultRegistryListener
import org.jupnp.registry.Registry
import java.io.File
import java.net.NetworkInterface
import java.net.ServerSocket

/**
 * JVM/desktop implementation of [UpnpServiceHolder] — wraps jUPnP's
 * `UpnpService` and exposes discovered MediaServers AND MediaRenderers
 * as `StateFlow`s.
 *
 * **Logging and rescan:**
 * - All discovery events, errors, and exceptions get printed to stdout
 *   with a `[MidebexUPnP]` prefix.
 * - [rescan] fires fresh SSDP M-SEARCHes for `device:MediaServer:1` and
 *   `device:MediaRenderer:1`, starting the stack first if it isn't up.
 *
 * **Interface filtering:** before startup we set
 * `org.jupnp.network.useInterfaces` to the up, non-loopback,
 * multicast-capable interfaces whose names don't look virtual (docker,
 * libvirt, VPN tun nets, ...), unless the property was already set
 * externally. If no such interface is up, a sentinel name is set so
 * discovery stays off.
 */
class DesktopUpnpServiceHolder : UpnpServiceHolder {

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling its siblings in this
     * scope.
     */
    val scope = CoroutineScope(SupervisorJob())

    /**
     * Each change replaces the whole list through update, so collectors of servers always receive
     * a new immutable snapshot.
     */
    private val _servers = MutableStateFlow<List<MediaServer>>(emptyList())
    override val servers: StateFlow<List<MediaServer>> = _servers.asStateFlow()

    private val _renderers = MutableStateFlow<List<RemoteRenderer>>(emptyList())
    override val renderers: StateFlow<List<RemoteRenderer>> = _renderers.asStateFlow()

    /**
     * Assigned only after startup, listener attachment and seeding have all finished, so a start()
     * that throws leaves it null and a later start() or rescan() tries again from scratch.
     */
    private var service: UpnpService? = null

    /**
     * Live jUPnP control point. Returns null before [start]
     * or after [stop].
     */
    override val controlPoint: ControlPoint?
        get() = service?.controlPoint

    private val listener = object : DefaultRegistryListener() {
        override fun remoteDeviceAdded(registry: Registry, device: RemoteDevice) {
            // The UDN string is the key that later additions, removals and findDevice compare
            // against.
            val udn = device.identity.udn.identifierString
            val namespace = device.type.namespace
            val deviceType = device.type.type
            val version = device.type.version
            val displayName = device.details?.friendlyName ?: "(no friendly name)"
            log("Remote device seen: $displayName [$namespace:$deviceType:$version] udn=$udn")
            // Only UPnP-Forum types count; a vendor type such as a MediaServer under another
            // namespace is logged here and then ignored.
            if (namespace != "schemas-upnp-org") return // not a UPnP-Forum standard device
            // Any other standard type, for example InternetGatewayDevice, matches neither branch
            // and is only logged.
            when (deviceType) {
                "MediaServer" -> {
                    log("  → MediaServer; adding to server list")
                    val server = device.toMediaServer()
                    // filterNot followed by append means a re-announced device replaces its old
                    // entry and moves to the end: with [A, B], a new B gives [A, B'], never a
                    // duplicate.
                    _servers.update { existing ->
                        existing.filterNot { it.udn == udn } + server
                    }
                }
                "MediaRenderer" -> {
                    log("  → MediaRenderer; adding to renderer list")
                    val renderer = device.toRemoteRenderer()
                    _renderers.update { existing ->
                        existing.filterNot { it.udn == udn } + renderer
                    }
                }
            }
        }

        // Both lists are filtered because the callback does not know which list held the device;
        // an unknown UDN leaves both unchanged.
        override fun remoteDeviceRemoved(registry: Registry, device: RemoteDevice) {
            val udn = device.identity.udn.identifierString
            log("Remote device removed: udn=$udn")
            _servers.update { existing -> existing.filterNot { it.udn == udn } }
            _renderers.update { existing -> existing.filterNot { it.udn == udn } }
        }
    }

    /** Cache of what we wrote into `useInterfaces`, so we can spot external overrides. */
    private var interfacesWeSet: String? = null

    override fun start() {
        log("=== DesktopUpnpServiceHolder.start() ===")
        logEnvironment()
        // Runs before the already-started check, so even a repeated start() recomputes the
        // property from the current interfaces.
        configureInterfaces()
        try {
            // A second start() on a running stack only repeats the M-SEARCH instead of building
            // another service.
            if (service != null) {
                log("Already started; firing a fresh M-SEARCH.")
                service?.controlPoint?.searchByType()
                return
            }
            // Pin jUPnP's embedded HTTP server to a port persisted in the
            // user data dir, so the next launch reuses it; only re-pick if
            // it's now taken.
            val port = resolveStreamingPort()
            log("Constructing UpnpServiceImpl(DefaultUpnpServiceConfiguration(port=$port))…")
            val svc = PeerOnlySubscriptionsUpnpService(
                DefaultUpnpServiceConfiguration(port),
            )
            log("Starting jUPnP (UpnpService.startup())…")
            svc.startup()
            log("jUPnP stack is up.")
            // The listener is attached only after startup, which is why the seeding step below is
            // needed.
            svc.registry.addListener(listener)
            // Seed from the registry in case devices arrived between
            // construction and listener registration.
            val seeded = svc.registry.remoteDevices?.size ?: 0
            log("Seeding from registry: $seeded existing device(s)")
            // Calling the listener directly applies the same namespace filter and UDN replacement,
            // so a device reported again later simply replaces itself.
            svc.registry.remoteDevices?.forEach { device ->
                listener.remoteDeviceAdded(svc.registry, device)
            }
            service = svc
            log("Firing initial SSDP M-SEARCH (ssdp:all)…")
            svc.controlPoint.searchByType()
            log("Discovery is now running. Devices will appear above as they respond.")
        } catch (t: Throwable) {
            log("!!! start() failed — discovery disabled this session")
            t.printStackTrace(System.out)
        }
    }

    override fun stop() {
        log("DesktopUpnpServiceHolder.stop()")
        // Detaching the listener before shutdown keeps late add or remove callbacks from refilling
        // the lists after they are cleared below.
        service?.registry?.removeListener(listener)
        // A failing shutdown is swallowed so the field and both lists are still reset.
        runCatching { service?.shutdown() }
        service = null
        _servers.value = emptyList()
        _renderers.value = emptyList()
    }

    override fun rescan() {
        log("DesktopUpnpServiceHolder.rescan() — firing SSDP M-SEARCH")
        val svc = service
        if (svc == null) {
            log("  (stack wasn't up — starting now)")
            // start() sends its own initial search, so nothing more is needed here.
            start()
            return
        }
        // Search errors are swallowed; a rescan never throws.
        runCatching { svc.controlPoint.searchByType() }
    }

    /**
     * Two searches, one per device type, both at version 1, rather than a single ssdp:all.
     */
    private fun ControlPoint.searchByType() {
        search(DeviceTypeHeader(UDADeviceType("MediaServer", 1)))
        search(DeviceTypeHeader(UDADeviceType("MediaRenderer", 1)))
    }

    /**
     * Looks in the live jUPnP registry, not in the StateFlows, so it also finds devices of types
     * the listener ignores; returns null while the stack is down.
     */
    override fun findDevice(udn: String): RemoteDevice? {
        val svc = service ?: return null
        return svc.registry.remoteDevices?.firstOrNull {
            it.identity.udn.identifierString == udn
        }
    }

    /**
     * Returns true when the device is registered, including when its UDN already was; false when
     * the stack is down or addDevice throws.
     */
    override fun registerLocalDevice(device: LocalDevice): Boolean {
        val svc = service ?: run {
            log("registerLocalDevice: stack not up; skipping")
            return false
        }
        val udn = device.identity.udn.identifierString
        // The comparison with true treats a null localDevices collection as having no devices.
        if (svc.registry.localDevices?.any { it.identity.udn.identifierString == udn } == true) {
            log("registerLocalDevice: $udn already registered; no-op")
            return true
        }
        return try {
            svc.registry.addDevice(device)
            val label = device.details?.friendlyName ?: "(no friendly name)"
            log("Registered LocalDevice '$label' udn=$udn — visible to LAN")
            true
        } catch (t: Throwable) {
            log("registerLocalDevice failed: ${t.message}")
            t.printStackTrace(System.out)
            false
        }
    }

    /**
     * Does nothing while the stack is down; failures during removal are only logged.
     */
    override fun unregisterLocalDevice(device: LocalDevice) {
        val svc = service ?: return
        val udn = device.identity.udn.identifierString
        runCatching {
            svc.registry.removeDevice(device)
            log("Unregistered LocalDevice udn=$udn (sent ssdp:byebye)")
        }.onFailure { log("unregisterLocalDevice: ${it.message}") }
    }

    /**
     * When details are missing the friendly name falls back to displayString; baseUrl is the
     * device descriptor URL, and iconUrl is the first listed icon's URI as given.
     */
    private fun RemoteDevice.toMediaServer(): MediaServer {
        val d = details
        return MediaServer(
            udn = identity.udn.identifierString,
            friendlyName = d?.friendlyName ?: displayString,
            manufacturer = d?.manufacturerDetails?.manufacturer,
            modelName = d?.modelDetails?.modelName,
            modelDescription = d?.modelDetails?.modelDescription,
            baseUrl = identity.descriptorURL.toExternalForm(),
            iconUrl = icons?.firstOrNull()?.uri?.toString(),
        )
    }

    /**
     * Same field mapping as toMediaServer, producing the renderer model instead.
     */
    private fun RemoteDevice.toRemoteRenderer(): RemoteRenderer {
        val d = details
        return RemoteRenderer(
            udn = identity.udn.identifierString,
            friendlyName = d?.friendlyName ?: displayString,
            manufacturer = d?.manufacturerDetails?.manufacturer,
            modelName = d?.modelDetails?.modelName,
            modelDescription = d?.modelDetails?.modelDescription,
            baseUrl = identity.descriptorURL.toExternalForm(),
            iconUrl = icons?.firstOrNull()?.uri?.toString(),
        )
    }

    // ── Network interface filtering ──────────────────────────────────────

    /**
     * Sets `org.jupnp.network.useInterfaces` to the usable non-virtual
     * interfaces, unless someone else already set it.
     */
    private fun configureInterfaces() {
        val existing = System.getProperty(JUPNP_USE_INTERFACES_PROP)
        // An external value such as "eth0" with interfacesWeSet null is kept; a value equal to the
        // one written by an earlier start() is recomputed, so interfaces that changed between
        // starts are picked up.
        if (!existing.isNullOrBlank() && existing != interfacesWeSet) {
            log("Respecting existing $JUPNP_USE_INTERFACES_PROP='$existing'")
            return // set externally; leave it alone
        }
        // If enumerating interfaces throws, the result is empty and the branch below chooses
        // NO_INTERFACE.
        val chosen = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && it.supportsMulticast() && !isVirtualByName(it.name) }
                .map { it.name }
        }.getOrDefault(emptyList())
        // Example: with eth0 up and multicast, docker0 up and lo loopback, the filter keeps only
        // eth0 and the property becomes "eth0".
        val joined = when {
            chosen.isNotEmpty() -> chosen.joinToString(",")
            else -> {
                log(
                    "No LAN interface found (only loopback, VPN or virtual ones are up) — " +
                        "music servers and speakers can't be found until one is connected.",
                )
                // A name that matches no interface, so discovery stays off.
                NO_INTERFACE
            }
        }
        // The system property is process-wide, so it affects every jUPnP service the process
        // builds afterwards.
        System.setProperty(JUPNP_USE_INTERFACES_PROP, joined)
        interfacesWeSet = joined
        log("Set $JUPNP_USE_INTERFACES_PROP=$joined")
    }

    // ── Diagnostic logging ───────────────────────────────────────────────

    private fun log(msg: String) {
        println("[MidebexUPnP] $msg")
    }

    private fun logEnvironment() {
        log("Java: ${System.getProperty("java.version")} vendor=${System.getProperty("java.vendor")}")
        log("OS:   ${System.getProperty("os.name")} ${System.getProperty("os.version")} arch=${System.getProperty("os.arch")}")
        log(
            "preferIPv4Stack=${System.getProperty("java.net.preferIPv4Stack")} " +
                "preferIPv6Addresses=${System.getProperty("java.net.preferIPv6Addresses")} " +
                "org.jupnp.network.useIPv6=${System.getProperty("org.jupnp.network.useIPv6")}",
        )
        log("Available network interfaces:")
        // Set only for an interface that passes every configureInterfaces filter except the name
        // check, so the note below reports an interface that filter actually removed.
        var hasActiveVirtual = false
        runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList()?.forEach { nif ->
                val flags = buildList {
                    add(if (nif.isUp) "UP" else "DOWN")
                    if (nif.isLoopback) add("LOOPBACK")
                    if (nif.isVirtual) add("VIRTUAL")
                    if (nif.supportsMulticast()) add("MULTICAST")
                }.joinToString(",")
                // A four-byte address array selects IPv4 addresses; IPv6 ones are left out of the
                // log line.
                val v4Addrs = nif.inetAddresses?.toList()
                    ?.filter { it.address.size == 4 }
                    ?.joinToString(",") { it.hostAddress }
                    ?: ""
                log(
                    "  ${nif.name}${if (nif.displayName != nif.name) " (${nif.displayName})" else ""}" +
                        " [$flags] v4=[$v4Addrs]",
                )
                if (nif.isUp && !nif.isLoopback && nif.supportsMulticast() && isVirtualByName(nif.name)) {
                    hasActiveVirtual = true
                }
            }
        }.onFailure { log("  (failed to enumerate: ${it.message})") }
        if (hasActiveVirtual) {
            log(
                "Note: a virtual/VPN interface is UP and multicast-capable. jUPnP may bind to it " +
                    "instead of the real LAN. useInterfaces filtering will exclude it.",
            )
        }
    }

    companion object {
        private const val JUPNP_USE_INTERFACES_PROP = "org.jupnp.network.useInterfaces"

        /** Interface name that matches no real NIC. */
        private const val NO_INTERFACE = "midebex-no-lan-interface"

        /**
         * Prefixes that mark a NIC as virtual (docker, libvirt, VPN, container
         * bridges etc). Excluded from the default useInterfaces value.
         */
        private val VIRTUAL_PREFIXES = listOf(
            "docker", "br-", "virbr", "vmnet", "vboxnet", "tailscale", "zt",
            "wg", "tun", "tap", "ppp", "utun", "veth",
        )

        /**
         * Returns a stable TCP port for jUPnP's embedded HTTP server. Persisted
         * to `$XDG_DATA_HOME/midebex/upnp.port` (or `~/.local/share/midebex/`)
         * so re-launches keep the same port while it stays free.
         */
        private fun resolveStreamingPort(): Int {
            val file = userDataDir().resolve("upnp.port")
            // A missing or unreadable file, non-numeric text, a value outside 1..65535 or a port
            // now in use all fall through to picking a new one; a file holding "49152" with that
            // port free returns 49152 unchanged.
            runCatching { file.readText().trim().toIntOrNull() }
                .getOrNull()
                ?.takeIf { it in 1..65535 && isPortFree(it) }
                ?.let { return it }
            // The new port is used for this session even if saving it below fails.
            val fresh = pickFreeTcpPort()
            // A failure to persist is only reported on stderr, so the next launch just picks
            // again.
            runCatching {
                file.parentFile?.mkdirs()
                file.writeText(fresh.toString())
            }.onFailure { err ->
                System.err.println(
                    "[MidebexUPnP] Could not persist streaming port to $file: " +
                        "${err.javaClass.simpleName}: ${err.message}",
                )
            }
            return fresh
        }

        /**
         * Any exception from binding, port in use included, counts as not free.
         */
        private fun isPortFree(port: Int): Boolean = runCatching {
            ServerSocket(port).close()
            true
        }.getOrDefault(false)

        private fun userDataDir(): File {
            // A blank XDG_DATA_HOME is treated as unset. With user.home=/home/u the file becomes
            // /home/u/.local/share/midebex/upnp.port.
            val xdg = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
                ?: "${System.getProperty("user.home")}/.local/share"
            return File(xdg, "midebex")
        }

        /** Briefly bind to port 0, return whatever the OS picked, then close. */
        private fun pickFreeTcpPort(): Int = ServerSocket(0).use { it.localPort }

        /**
         * Plain case-sensitive prefix match: "wg0", "tun0" and "docker0" count as virtual, while
         * "eth0" and "enp3s0" do not.
         */
        private fun isVirtualByName(name: String): Boolean =
            VIRTUAL_PREFIXES.any { name.startsWith(it) }
    }
}
