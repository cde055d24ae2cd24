package dev.stave.upnp.renderer

import dev.stave.data.SettingsStore
import dev.stave.domain.renderer.Renderer
import dev.stave.upnp.UpnpServiceHolder
import java.net.InetAddress
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.collectLatest
import org.jupnp.model.meta.LocalDevice
import org.jupnp.support.lastchange.LastChangeAwareServiceManager

/**
 * The desktop UPnP-renderer broadcast service.
 *
 * A single `start()` launches a watcher on the opt-in `rendererBroadcastEnabled`
 * flag, which drives `ensureRegistered` / `ensureUnregistered`. When the flag is
 * turned off the LocalDevice is unregistered and dropped.
 *
 * State machine (driven by [SettingsStore.rendererBroadcastEnabled]):
 * - flag ON  -> ensureRegistered: build LocalDevice, register on the upnp service.
 * - flag OFF -> ensureUnregistered: unregister, drop the LocalDevice.
 */
class MidebexRendererService(
    private val holder: UpnpServiceHolder,
    private val renderer: Renderer,
    private val settings: SettingsStore,
    private val monitor: ExternalControlMonitor,
    private val appVersion: String? = null,
) {
    /**
     * SupervisorJob keeps a failed ticker from cancelling the watcher, and vice versa.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private var watcherJob: Job? = null
    private var liveDevice: LocalDevice? = null
    private var eventTickerJob: Job? = null

    fun start() {
        if (watcherJob?.isActive == true) return
        watcherJob = scope.launch {
            // collectLatest cancels a still-running ensureRegistered when the flag flips, so an
            // OFF arriving mid-registration is handled by ensureUnregistered without waiting for
            // the build.
            settings.rendererBroadcastEnabled.collectLatest { enabled ->
                if (enabled) ensureRegistered() else ensureUnregistered()
            }
        }
    }

    fun stop() {
        // The watcher ends first, so a registration under way completes before it is undone.
        runBlocking { watcherJob?.cancelAndJoin() }
        watcherJob = null
        ensureUnregistered()
    }

    internal suspend fun ensureRegistered() {
        // Repeated ON emissions are no-ops while a device is live.
        if (liveDevice != null) return

        val udn = obtainOrCreateUdn()
        val friendlyName = computeFriendlyName()

        val device = try {
            MidebexMediaRendererDevice.build(
                udn = udn,
                friendlyName = friendlyName,
                renderer = renderer,
                monitor = monitor,
                version = appVersion,
            )
        } catch (t: Throwable) {
            // A failed device build must not take the app down; log it and bail.
            System.err.println(
                "[MidebexRenderer] Failed to build LocalDevice: " +
                    "${t.javaClass.simpleName}: ${t.message}"
            )
            t.printStackTrace(System.err)
            return
        }

        val registered = holder.registerLocalDevice(device)
        if (!registered) {
            // Registration can fail without an exception; surface it in the log.
            System.err.println("[MidebexRenderer] Registration failed — broadcast NOT active. Toggle the Settings switch off and on to retry, or check the UPnP stack startup logs above.")
            return
        }

        // Set only after registration succeeds, so a failed build or register leaves this null and
        // the next ON emission retries.
        liveDevice = device
        startEventTicker(device)
        System.err.println("[MidebexRenderer] Broadcasting as '$friendlyName' udn=$udn")
    }

    internal fun ensureUnregistered() {
        // Cancelled even when no device is live, so a ticker never outlives its registration.
        eventTickerJob?.cancel()
        eventTickerJob = null
        val dev = liveDevice ?: return
        holder.unregisterLocalDevice(dev)
        liveDevice = null
    }

    /**
     * Tick `LastChange` on every `LastChangeAwareServiceManager` of the device
     * every [EVENT_TICK_MS] so subscribed control points get the latest
     * playback state.
     */
    private fun startEventTicker(device: LocalDevice) {
        // Only one ticker may run; a previous one is cancelled first.
        eventTickerJob?.cancel()
        eventTickerJob = scope.launch {
            var throwCount = 0
            while (isActive) {
                // Delay comes first, so the first tick fires 200 ms after registration.
                delay(EVENT_TICK_MS)
                for (service in device.services) {
                    val mgr = service.manager as? LastChangeAwareServiceManager<*> ?: continue
                    try {
                        // Builds the LastChange event from the service's current state
                        // and sends it. Failures are logged once every 50 occurrences.
                        mgr.fireLastChange()
                    } catch (t: RuntimeException) {
                        // Postfix increment logs the 1st, 51st, 101st… failure; the count is
                        // shared by all services of the device.
                        if ((throwCount++ % 50) == 0) {
                            System.err.println(
                                "[MidebexRenderer] fireLastChange failed: " +
                                    "${t.javaClass.simpleName}: ${t.message}"
                            )
                        }
                    }
                }
            }
        }
    }

    private suspend fun obtainOrCreateUdn(): String {
        val existing = settings.rendererUdn.value
        // A null or blank stored UDN is replaced; the new one is saved so later registrations
        // reuse the same identity.
        if (!existing.isNullOrBlank()) return existing
        val fresh = "uuid:${UUID.randomUUID()}"
        settings.setRendererUdn(fresh)
        return fresh
    }

    /**
     * Friendly name resolution: explicit override wins, else "Midebex on <hostname>",
     * falling back to "Midebex (Linux)" when the host name is unavailable.
     */
    private fun computeFriendlyName(): String {
        settings.rendererFriendlyName.value?.let { return it }
        return runCatching {
            val host = InetAddress.getLocalHost().hostName?.takeIf { it.isNotBlank() }
            // A host name of "studio.local" gives "Midebex on studio"; a blank name or a lookup
            // exception gives "Midebex (Linux)".
            host?.substringBefore('.')?.let { "Midebex on $it" } ?: "Midebex (Linux)"
        }.getOrDefault("Midebex (Linux)")
    }

    private companion object {
        // Interval between LastChange ticks in `startEventTicker`.
        const val EVENT_TICK_MS = 200L
    }
}
