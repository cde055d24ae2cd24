package dev.stave.data

/**
 * The last-known network identity of one Cast receiver, persisted per
 * device id by [SettingsStore.setLastKnownHost]. [host] is kept as the raw
 * string it was stored with.
 */
data class LastKnownCastHost(
    val friendlyName: String,
    val host: String,
    val port: Int,
)
