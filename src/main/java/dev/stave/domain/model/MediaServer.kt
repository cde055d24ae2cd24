/*
 * Holds a media server's identity and description strings; isMinimServer is true if modelName
 * contains the product name or manufacturer contains "minim", ignoring case, and null fields never
 * match.
 */
package dev.stave.domain.model

data class MediaServer(
    val udn: String,
    val friendlyName: String,
    val manufacturer: String?,
    val modelName: String?,
    val modelDescription: String?,
    val baseUrl: String,
    val iconUrl: String? = null,
) {
    /** Whether this is specifically the MinimServer product. */
    val isMinimServer: Boolean
        get() = modelName?.contains("MinimServer", ignoreCase = true) == true ||
            manufacturer?.contains("minim", ignoreCase = true) == true
}
