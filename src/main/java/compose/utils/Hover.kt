/*
 * Gives an element a faint background tint while the mouse is over it: a remembered interaction
 * source feeds hoverable, and its hover state picks the background color.
 */
package compose.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color

/** Tints the background faintly while the mouse is over the element. */
fun Modifier.highlightOnHover(): Modifier = composed {
    // Remembered, so the same source, and with it the hover state, lasts across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // The tint is the current content color at 6% alpha, so it follows light or dark content.
    val tint = if (isHovered) LocalContentColor.current.copy(alpha = 0.06f) else Color.Transparent
    hoverable(interactionSource).background(tint)
}
