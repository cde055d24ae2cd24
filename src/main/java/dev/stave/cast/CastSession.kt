package dev.stave.cast

import su.litvak.chromecast.api.v2.ChromeCast

/**
 * Pairs a ChromeCast connection with its device id, name and group flag.
 */
data class CastSession(
    val deviceId: String,
    val friendlyName: String,
    val isGroup: Boolean,
    val backing: ChromeCast,
)
