package dev.stave.ui.theme

import androidx.compose.ui.graphics.Color

// Stave Color Palette — calm, warm dark tones.

// --- Surface tones ---
val SurfaceBase = Color(0xFF17130F) // Deep warm near-black, app background + surface
/**
 * Backs both surfaceVariant and surfaceContainer.
 */
val SurfaceRaised = Color(0xFF1F1A14) // Cards, panels
/**
 * Also used as surfaceContainerHigh in the scheme.
 */
val SurfaceHover = Color(0xFF2A2319) // Pressed / elevated surface, secondaryContainer
val SurfaceDivider = Color(0xFF3A3024) // Subtle dividers

// --- Additional surface tones ---
val SurfaceLowest = Color(0xFF120F0C) // Deepest tint, inner surfaces
val SurfaceHighest = Color(0xFF332A1F) // Warm tint, top-level surfaces
val SurfaceBright = Color(0xFF3A3126) // Brightest, hovered / focused surfaces
val SurfaceEspresso = Color(0xFF1F1208) // Specialized espresso surface

// --- Text tones ---
val OnPrimary = Color(0xFFEFE7D8) // Primary text, onSurface/onBackground
val OnMuted = Color(0xFFB9AE98) // Muted text, onSurfaceVariant
val OnQuiet = Color(0xFF948A78) // Quiet text, for tertiary/hint text
val OutlineStrong = Color(0xFF74685A) // Stronger outline for borders and dividers
val OnDisabled = Color(0xFF69645B) // Disabled text

// --- Accent tones ---
val AccentAmber = Color(0xFFE8A23B) // Primary accent — selected, primary CTAs, focus
val AccentAmberSoft = Color(0xFF3A2A12) // Amber background tint
val AccentSage = Color(0xFF8FA68A) // Success, secondary
/**
 * This is also the scheme's error color, so changing it recolors error and tertiary roles
 * together.
 */
val AccentRose = Color(0xFFC97A74) // Destructive, error, tertiary
/**
 * Serves as both errorContainer and tertiaryContainer.
 */
val AccentRoseSoft = Color(0xFF3A1C1A) // Rose background tint

// --- Cast state ---
val CastReceiving = Color(0xFF5BA8B5) // Calm teal — cast receiving state

// --- Focus ---
val FocusRing = AccentAmber // Focus ring / focus halo
/**
 * Set as the scheme's onPrimary, paired with AccentAmber. FocusRing aliases AccentAmber, so
 * recoloring amber also moves the focus ring.
 */
val OnAmber = Color(0xFF1A1208) // Readable text on amber fill
