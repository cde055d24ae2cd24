package dev.stave.domain.model

/**
 * isMidebex needs an exact case-insensitive manufacturer match or the product name inside
 * modelName; nulls never match.
 */
data class RemoteRenderer(
    val udn: String,
    val friendlyName: String,
    val manufacturer: String?,
    val modelName: String?,
    val modelDescription: String?,
    val baseUrl: String,
    val iconUrl: String? = null,
) {
    /** Whether this is specifically the Midebex product. */
    val isMidebex: Boolean
        get() = manufacturer.equals("Faveat Software", ignoreCase = true) ||
            modelName?.contains("Midebex", ignoreCase = true) == true
}
