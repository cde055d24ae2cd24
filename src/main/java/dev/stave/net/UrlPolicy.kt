/*
 * Classifies http/https URL strings without DNS lookups. Any address-class test runs only on hosts
 * that are IP literals; named hosts are judged by their text alone. isPlayableRemoteUrl rejects
 * localhost names and loopback, wildcard, link-local or multicast literals. isLanUrl accepts
 * private, link-local, loopback and unique-local literals plus local-looking names.
 */
package dev.stave.net

import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.util.Locale

object UrlPolicy {

    private val STRICT_V4 = Regex("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)){3}")
    private val NUMERIC_LABEL = Regex("^(0x[0-9a-f]*|\\d+)$", RegexOption.IGNORE_CASE)

    private fun parse(url: String?): URI? {
        if (url.isNullOrEmpty()) return null
        // Rejects spaces, C0 controls, DEL, NEL and Unicode line/paragraph separators before URI
        // parsing ever sees them.
        if (url.any { it.code <= 0x20 || it == 0x7f.toChar() || it == 0x85.toChar() || it == 0x2028.toChar() || it == 0x2029.toChar() }) {
            return null
        }
        val u = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return null
        }
        val scheme = u.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = u.host
        if (host.isNullOrBlank()) return null
        return u
    }

    /**
     * Example: "[::1]" becomes "::1" and "LocalHost." becomes "localhost".
     */
    private fun normalizedHost(u: URI): String =
        u.host.removePrefix("[").removeSuffix("]").trimEnd('.').lowercase(Locale.ROOT)

    /**
     * Only strings already shaped like literals reach getByName, so it parses them instead of
     * resolving a name; IPv6 is rebracketed, and '%' admits a zone id.
     */
    private fun literal(host: String): InetAddress? {
        val isV4 = STRICT_V4.matches(host)
        val isV6 = host.contains(':') && host.all {
            it.isLetterOrDigit() || it == ':' || it == '.' || it == '%'
        }
        if (!isV4 && !isV6) return null
        return try {
            InetAddress.getByName(if (isV6) "[$host]" else host)
        } catch (_: UnknownHostException) {
            null
        }
    }

    /**
     * Example: "127.1" and "0x7f.1" are not strict quads but end in numeric labels, so they return
     * true, while "a.b.example" returns false.
     */
    private fun isNumericTrick(host: String): Boolean {
        if (host.contains(':')) return false
        if (STRICT_V4.matches(host)) return false
        val last = host.substringAfterLast('.')
        return NUMERIC_LABEL.matches(last)
    }

    private fun isLocalhostName(host: String): Boolean =
        host == "localhost" ||
            host.endsWith(".localhost") ||
            host == "localhost.localdomain" ||
            host == "ip6-localhost" ||
            host == "ip6-loopback"

    fun isPlayableRemoteUrl(url: String?): Boolean {
        val u = parse(url) ?: return false
        val host = normalizedHost(u)
        if (host.isEmpty() || isLocalhostName(host)) return false
        if (isNumericTrick(host)) return false
        literal(host)?.let {
            if (
                it.isLoopbackAddress || it.isAnyLocalAddress ||
                it.isLinkLocalAddress || it.isMulticastAddress
            ) {
                return false
            }
        }
        return true
    }

    fun isLanUrl(url: String?): Boolean {
        val u = parse(url) ?: return false
        val host = normalizedHost(u)
        if (host.isEmpty()) return false
        // A literal host is decided solely by its address class, so the name rules below never
        // apply to it.
        literal(host)?.let { a ->
            return a.isSiteLocalAddress || a.isLinkLocalAddress ||
                a.isLoopbackAddress || isUniqueLocalV6(a)
        }
        if (isNumericTrick(host)) return false
        if (isLocalhostName(host)) return true
        if (host.endsWith(".local") || host.endsWith(".lan") || host.endsWith(".home.arpa")) {
            return true
        }
        // Single-label names such as "nas" count as LAN.
        return '.' !in host
    }

    /**
     * Covers fc00::/7: masking off the low bit accepts a first byte of either 0xFC or 0xFD.
     */
    private fun isUniqueLocalV6(a: InetAddress): Boolean =
        a is Inet6Address && (a.address[0].toInt() and 0xFE) == 0xFC
}
