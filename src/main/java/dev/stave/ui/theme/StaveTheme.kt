/*
 * Builds the app's Material 3 theme from the palette and shape definitions: a fixed dark color
 * scheme maps the warm surface, text and accent tones onto Material roles, and StaveShapes sets
 * five corner radii. StaveTheme wraps content in MaterialTheme, so any composable inside reads
 * these values through MaterialTheme. Typography is the only per-call choice; colors and shapes
 * stay fixed. Error and tertiary share the rose tones, so error and tertiary components render
 * alike.
 */
package dev.stave.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Stave Shapes — multi-level rounded corners: 4, 8, 12, 20, 28 dp.
val StaveShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// Dark ColorScheme used by StaveTheme
private val StaveColorScheme: ColorScheme = darkColorScheme(
    // Key colors
    primary = AccentAmber,
    onPrimary = OnAmber,
    primaryContainer = AccentAmberSoft,
    onPrimaryContainer = OnPrimary,
    inversePrimary = Color(0xFF8A5A14),

    secondary = AccentSage,
    onSecondary = SurfaceBase,
    secondaryContainer = SurfaceHover,
    onSecondaryContainer = OnPrimary,

    tertiary = AccentRose,
    onTertiary = SurfaceBase,
    tertiaryContainer = AccentRoseSoft,
    onTertiaryContainer = OnPrimary,

    // Neutral & utility
    background = SurfaceBase,
    onBackground = OnPrimary,
    surface = SurfaceBase,
    onSurface = OnPrimary,
    surfaceVariant = SurfaceRaised,
    onSurfaceVariant = OnMuted,
    surfaceTint = AccentAmber,

    outline = OutlineStrong,
    outlineVariant = SurfaceDivider,
    scrim = Color.Black,
    inverseOnSurface = SurfaceBase,
    inverseSurface = OnPrimary,

    // Error — same as tertiary (rose) in single-tone model
    error = AccentRose,
    onError = SurfaceBase,
    errorContainer = AccentRoseSoft,
    onErrorContainer = OnPrimary,

    // Surface containers (tonal layers)
    surfaceDim = SurfaceBase,
    surfaceBright = SurfaceBright,
    surfaceContainerLowest = SurfaceLowest,
    surfaceContainerLow = SurfaceBase,
    surfaceContainer = SurfaceRaised,
    surfaceContainerHigh = SurfaceHover,
    surfaceContainerHighest = SurfaceHighest,
)

/**
 * To enlarge text, pass for example staveTypography(scale = 1.2f), which turns bodyLarge's 22 sp
 * into 26.4 sp; omitting it uses the baseline StaveTypography.
 */
@Composable
fun StaveTheme(typography: Typography = StaveTypography, content: @Composable () -> Unit) {
    // Only the dark StaveColorScheme is passed here, whatever the system light or dark setting.
    MaterialTheme(
        colorScheme = StaveColorScheme,
        shapes = StaveShapes,
        typography = typography,
        content = content,
    )
}
