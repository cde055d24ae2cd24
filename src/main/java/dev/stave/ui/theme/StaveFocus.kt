package dev.stave.ui.theme

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Uniform Stave keyboard focus treatment: a 2 dp amber (`FocusRing`) outline drawn while the
 * element is focused.
 *
 * Reads the supplied [MutableInteractionSource] — never allocate a second one inside this modifier.
 */
@Composable
fun Modifier.staveFocusRing(
    interactionSource: MutableInteractionSource,
    cornerRadiusDp: Int = 8,
): Modifier {
    // Focus is only seen if the host's focusable or clickable reports to this same source.
    val isFocused by interactionSource.collectIsFocusedAsState()
    // The clip applies whether or not the host is focused, so content is always cut to these
    // corners. Clip and border share one shape so the ring lines up with the edge.
    val shape = remember(cornerRadiusDp) { RoundedCornerShape(cornerRadiusDp.dp) }

    // Clip to the matching rounded shape BEFORE the border so the ring follows the host's own corners.
    return this
        .clip(shape)
        .then(if (isFocused) Modifier.border(2.dp, FocusRing, shape) else Modifier)
}
