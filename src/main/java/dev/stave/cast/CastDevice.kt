package dev.stave.cast

import su.litvak.chromecast.api.v2.ChromeCast

/**
 * Our own POJO for something discovered on the network. Wraps the
 * [ChromeCast] it was found as, kept in [backing].
 */
data class CastDevice(
    val id: String,
    val friendlyName: String,
    val isGroup: Boolean,
    val backing: ChromeCast,
) {
    /**
     * Nullable, so callers must check for a missing address before connecting to this device.
     */
    val host: String? get() = backing.address

    /** Falls back to 8009 when the device reports no usable port. */
    val port: Int get() = if (backing.port > 0) backing.port else 8009
}
