package dev.stave.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn

// Stave Typography — serif for content, sans for UI chrome
// Picture language: warm serif headlines, sans-serif body/labels

// --- Shared type scale ---
// One formula for the whole app. `staveTypography(scale)` rescales every text style by a single
// multiplier clamped to MIN_TYPE_SCALE..MAX_TYPE_SCALE; 1.0 is the baseline. The scale is applied
// through the theme, so every screen stays aligned.

/** Smallest permitted text-scale multiplier. */
const val MIN_TYPE_SCALE = 0.7f

/** Largest permitted text-scale multiplier. */
const val MAX_TYPE_SCALE = 1.5f

/**
 * Builds the Stave [Typography] with all sizes/line-heights multiplied by a single [scale] factor,
 * clamped to [MIN_TYPE_SCALE]..[MAX_TYPE_SCALE]. Display, headline and title styles use [serif];
 * body and label styles use [sans]. Both default to the system serif and sans-serif families.
 */
fun staveTypography(
    serif: FontFamily = FontFamily.Serif,
    sans: FontFamily = FontFamily.SansSerif,
    scale: Float = 1f,
): Typography {
    // Out-of-range input is clamped, not rejected: 0.5 gives 0.7 and 2.0 gives 1.5. MIN_TYPE_SCALE
    // must stay at or below MAX_TYPE_SCALE, or coerceIn throws.
    val s = scale.coerceIn(MIN_TYPE_SCALE, MAX_TYPE_SCALE)
    // This local sp() scales, but the library sp used for letterSpacing (0.sp, 0.4.sp) does not,
    // so letter spacing stays fixed at every scale. At scale 1.25 displayLarge becomes 70 sp on an
    // 80 sp line; at 0.7 it becomes 39.2 on 44.8.
    fun Float.sp(): TextUnit = (this * s).sp
    // Size and line height share one multiplier, so their ratio holds at any scale. The three
    // label styles share 20/26 and differ only in letter spacing, and bodyLarge at 22 is larger
    // than every label.
    return Typography(
        // Display — for content area hero text (serif)
        displayLarge = TextStyle(
            fontFamily = serif,
            fontWeight = FontWeight.Medium,
            fontSize = 56f.sp(),
            lineHeight = 64f.sp(),
            letterSpacing = 0.sp,
        ),
        displayMedium = TextStyle(
            fontFamily = serif,
            fontWeight = FontWeight.Medium,
            fontSize = 44f.sp(),
            lineHeight = 52f.sp(),
        ),
        displaySmall = TextStyle(
            fontFamily = serif,
            fontWeight = FontWeight.Medium,
            fontSize = 36f.sp(),
            lineHeight = 44f.sp(),
        ),
        // Headline — for content section titles (serif)
        headlineLarge = TextStyle(
            fontFamily = serif,
            fontWeight = FontWeight.Medium,
            fontSize = 34f.sp(),
            lineHeight = 42f.sp(),
        ),
        headlineMedium = TextStyle(
            fontFamily = serif,
            fontWeight = FontWeight.Medium,
            fontSize = 30f.sp(),
            lineHeight = 38f.sp(),
        ),
        headlineSmall = TextStyle(
            fontFamily = serif,
            fontWeight = FontWeight.Medium,
            fontSize = 26f.sp(),
            lineHeight = 34f.sp(),
        ),
        // Title — for screen headers and panel headings (serif for content areas)
        titleLarge = TextStyle(
            fontFamily = serif,
            fontWeight = FontWeight.Medium,
            fontSize = 24f.sp(),
            lineHeight = 32f.sp(),
        ),
        titleMedium = TextStyle(
            fontFamily = serif,
            fontWeight = FontWeight.Medium,
            fontSize = 22f.sp(),
            lineHeight = 30f.sp(),
        ),
        titleSmall = TextStyle(
            fontFamily = serif,
            fontWeight = FontWeight.Medium,
            fontSize = 20f.sp(),
            lineHeight = 28f.sp(),
        ),
        // Body — for descriptions and supporting text (sans-serif)
        bodyLarge = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.Normal,
            fontSize = 22f.sp(),
            lineHeight = 32f.sp(),
        ),
        bodyMedium = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.Normal,
            fontSize = 20f.sp(),
            lineHeight = 28f.sp(),
        ),
        bodySmall = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.Normal,
            fontSize = 18f.sp(),
            lineHeight = 26f.sp(),
        ),
        // Label — for UI chrome: buttons, tabs, nav, metadata (sans-serif)
        labelLarge = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.Medium,
            fontSize = 20f.sp(),
            lineHeight = 26f.sp(),
            letterSpacing = 0.4.sp,
        ),
        labelMedium = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.Medium,
            fontSize = 20f.sp(),
            lineHeight = 26f.sp(),
            letterSpacing = 0.3.sp,
        ),
        labelSmall = TextStyle(
            fontFamily = sans,
            fontWeight = FontWeight.Medium,
            fontSize = 20f.sp(),
            lineHeight = 26f.sp(),
            letterSpacing = 0.2.sp,
        ),
    )
}

// Default (baseline-scale, system-font) typography; StaveTheme's default.
val StaveTypography = staveTypography()
