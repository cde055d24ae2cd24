/*
 * Saves the device's id, name, port and given host to settings.
 */
package dev.stave.cast.raw

import dev.stave.cast.CastDevice

internal suspend fun RawCastObserver.rememberHost(device: CastDevice, host: String) {
    settings.setLastKnownHost(device.id, device.friendlyName, host, device.port)
}
