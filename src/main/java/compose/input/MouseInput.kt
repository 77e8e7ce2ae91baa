package compose.input

import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.*

enum class ClickCount { SINGLE, DOUBLE }

/**
 * Runs [action] when the primary mouse button is pressed [clickCount] times while exactly the modifiers of
 * [keyboardModifier] are held. A double click is two presses within the double-tap timeout and touch slop;
 * [ClickCount.SINGLE] fires on every press.
 * With [consumeEvent] the handled press is consumed, so handlers that respect consumption skip it.
 */
fun Modifier.onMousePress(
    clickCount: ClickCount = ClickCount.SINGLE,
    keyboardModifier: KeyboardModifierMatcher = KeyboardModifierMatcher.None,
    consumeEvent: Boolean = false,
    action: () -> Unit,
): Modifier = composed {
    // The handler outlives recompositions; it must call the latest action
    val currentAction by rememberUpdatedState(action)
    // Changing any of these keys restarts the loop, which also forgets the last press.
    pointerInput(clickCount, keyboardModifier, consumeEvent) {
        awaitPointerEventScope {
            // With no last position, the first press can't count as the second press of a double
            // click.
            var lastPressTime = 0L
            var lastPressPosition: Offset? = null  // null: no press that could start a double click
            while (true) {
                val event = awaitPointerEvent()
                // Only primary-button presses count; moves, releases and other buttons leave the
                // double-click state as it is.
                if (event.type != PointerEventType.Press || !event.buttons.isPrimaryPressed) continue
                val change = event.changes.first()
                // With a 300 ms timeout, presses at 1000 ms and 1250 ms within the touch slop make
                // a double click; a third at 1400 ms starts over.
                val isDouble = lastPressPosition?.let {
                    (change.uptimeMillis - lastPressTime <= viewConfiguration.doubleTapTimeoutMillis) &&
                        (change.position - it).getDistance() <= viewConfiguration.touchSlop
                } ?: false
                // After a double click the next press starts over, so a triple click doesn't fire twice
                lastPressTime = change.uptimeMillis
                lastPressPosition = if (isDouble) null else change.position
                // With SINGLE both presses of a double click fire.
                if (clickCount == ClickCount.DOUBLE && !isDouble) continue
                // Checked after the state update, so a press with other modifiers still starts a
                // double click.
                if (!keyboardModifier.matches(event.keyboardModifiers)) continue
                if (consumeEvent) change.consume()
                currentAction()
            }
        }
    }
}
