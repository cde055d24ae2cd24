package dev.stave.cast

/**
 * Discovery diagnostics: raw route and filtered device counts, a tick
 * counter, and the raw route names.
 */
data class DiagnosticState(
    val rawRouteCount: Int = 0,
    val filteredDeviceCount: Int = 0,
    val tick: Int = 0,
    val rawRouteNames: List<String> = emptyList(),
)
