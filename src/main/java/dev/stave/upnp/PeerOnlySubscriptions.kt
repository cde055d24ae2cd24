package dev.stave.upnp

import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException

/**
 * Decides whether an incoming `SUBSCRIBE` carries a `CALLBACK` naming the machine it came
 * from.
 */

// Each callback URL in the header is enclosed in angle brackets.
private val CALLBACK_URL = Regex("<([^>]*)>")
private val IPV4_LITERAL = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")

// null means "all callbacks point at the sender; accept". Otherwise, the reason to refuse.
// Pure, so the decision is testable without standing up a UPnP service.
fun callbackRejection(headerValue: String, peer: InetAddress?): String? {
    if (peer == null) return "sender address unknown"
    // Every bracketed URL must pass. One bad entry refuses the whole header, and text outside
    // brackets is ignored.
    val values = CALLBACK_URL.findAll(headerValue).map { match -> match.groupValues[1].trim() }.toList()
    if (values.isEmpty()) return "no callback address"
    for (value in values) {
        val url = try {
            URI(value)
        } catch (_: URISyntaxException) {
            return "malformed callback address"
        }
        // Only http callbacks are accepted.
        if (!url.scheme.equals("http", ignoreCase = true)) return "callback is not http"
        // Host names are not resolved; only literal addresses are compared.
        val host = url.host ?: return "callback has no host"
        val address = literalAddress(host) ?: return "callback names a host, not an address"
        if (!address.address.contentEquals(peer.normalised().address)) return "callback points at a different machine than the sender"
    }
    return null
}

private fun literalAddress(host: String): InetAddress? {
    IPV4_LITERAL.matchEntire(host)?.let { match ->
        val octets = match.groupValues.drop(1).map { it.toInt() }
        // The pattern lets through 999 and leading zeros. "010" reads as 10, and any octet above
        // 255 is refused.
        if (octets.any { it > 255 }) return null
        return InetAddress.getByAddress(ByteArray(4) { octets[it].toByte() })
    }
    // Bracketed IPv6 literal.
    if (host.length > 2 && host.startsWith("[") && host.endsWith("]")) {
        return try {
            InetAddress.getByName(host).normalised()
        } catch (_: UnknownHostException) {
            null
        }
    }
    return null
}

// Connecting over an IPv4-mapped IPv6 socket reports the peer as ::ffff:a.b.c.d, not as the
// IPv4 machine it is. Compare them as the machine they are.
private fun InetAddress.normalised(): InetAddress {
    val bytes = address
    if (this is Inet6Address && bytes.size == 16 &&
        (0 until 10).all { bytes[it] == 0.toByte() } && bytes[10] == 0xff.toByte() && bytes[11] == 0xff.toByte()
    ) {
        return InetAddress.getByAddress(bytes.copyOfRange(12, 16))
    }
    return this
}
