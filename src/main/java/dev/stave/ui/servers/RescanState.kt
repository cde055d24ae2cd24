package dev.stave.ui.servers

/**
 * Per-server UPnP `Rescan` lifecycle surfaced by the Servers screen.
 */
sealed class RescanState {
    /**
     * The only state with no banner copy, since description is null here.
     */
    data object Idle : RescanState()
    /**
     * Every state except Idle carries udn and friendlyName, and the banner copy names the server
     * by friendlyName.
     */
    data class Requesting(val udn: String, val friendlyName: String) : RescanState()
    /**
     * [seenDisappear] selects between the "waiting to start" and the "server restarting" copy.
     */
    data class WaitingForServer(
        val udn: String,
        val friendlyName: String,
        val seenDisappear: Boolean,
    ) : RescanState()
    /**
     * inFlight is false for Completed and Failed, just as for Idle.
     */
    data class Completed(val udn: String, val friendlyName: String) : RescanState()
    data class Failed(val udn: String, val friendlyName: String, val message: String) : RescanState()

    /** True while a rescan is being requested or waiting for the server. */
    val inFlight: Boolean
        get() = this is Requesting || this is WaitingForServer

    /**
     * Banner copy for the current state; `null` when idle.
     */
    val description: String?
        get() = when (this) {
            is Idle -> null
            is Requesting -> "Asking $friendlyName to rescan its library…"
            is WaitingForServer ->
                if (seenDisappear) "Rescanning $friendlyName — server restarting…"
                else "Waiting for $friendlyName to start rescanning…"
            is Completed -> "Rescan complete — $friendlyName library refreshed"
            is Failed -> "Rescan of $friendlyName failed: $message"
        }
}
