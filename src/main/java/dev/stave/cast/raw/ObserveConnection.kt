package dev.stave.cast.raw

import dev.stave.cast.CastDevice

/** Watches the media connection for drops (paused engine, bounded
 *  reconnect, or release). */
internal suspend fun observeConnection(
    client: RawCastClient, observer: RawCastObserver,
    device: CastDevice, host: String
) {
    // Emit suspends during the reconnect loop, so later values wait until it ends.
    client.connected.collect(ConnectionCollector(observer, client, device, host))
}
