package ixlavik.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay

/** A tooltip's [text], shown below [position] (in window pixels) for the modifier [owner]. */
internal class TooltipRequest(val owner: Any, val text: String, val position: Offset)

/** The window's tooltip, provided and drawn by the theme composable. */
internal val LocalTooltip = staticCompositionLocalOf<MutableState<TooltipRequest?>?> { null }

/**
 * Shows [text] in a popup when the pointer rests on the element (inside the theme composable).
 */
fun Modifier.tooltip(text: String): Modifier = composed {
    // Outside the theme there is no tooltip holder, and the element stays unchanged.
    val shown = LocalTooltip.current ?: return@composed Modifier
    // An identity for this element, so it clears only its own tooltip, never another element's.
    val owner = remember { Any() }
    var coordinates: LayoutCoordinates? by remember { mutableStateOf(null) }
    var pointer: Offset? by remember { mutableStateOf(null) }
    val hovered = pointer != null
    // Keyed on hovered, not on the position, so moving inside the element doesn't restart the
    // delay. Leaving before 600 ms cancels the effect, and nothing shows.
    LaunchedEffect(hovered, text) {
        if (hovered) {
            delay(600)
            // The position is wherever the pointer is after the delay.
            pointer?.let { shown.value = TooltipRequest(owner, text, it) }
        } else if (shown.value?.owner === owner) {
            shown.value = null
        }
    }
    // Clears the tooltip when the element leaves composition, so a removed element's tooltip
    // doesn't linger.
    DisposableEffect(Unit) {
        onDispose { if (shown.value?.owner === owner) shown.value = null }
    }
    // Coordinates convert the element-local pointer to window pixels. Before the first layout they
    // are null, which counts as not hovered.
    onGloballyPositioned { coordinates = it }.pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                pointer = when (event.type) {
                    // A press hides the tooltip, so it does not cover what the click brings up
                    PointerEventType.Exit, PointerEventType.Press -> null
                    else -> coordinates?.localToWindow(event.changes.first().position)
                }
            }
        }
    }
}

/**
 * The popup sits 24 pixels below the pointer, so it doesn't cover the cursor.
 */
@Composable
internal fun TooltipPopup(request: TooltipRequest) {
    // Placed relative to the window's content, whose origin is the window's
    Popup(offset = IntOffset(request.position.x.toInt(), request.position.y.toInt() + 24)) {
        Surface(elevation = 4.dp) {
            Text(request.text, Modifier.padding(6.dp), style = IxlavikTheme.textStyles.small)
        }
    }
}
