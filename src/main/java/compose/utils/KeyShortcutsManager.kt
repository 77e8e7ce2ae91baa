package compose.utils

import androidx.compose.runtime.*
import androidx.compose.ui.input.key.*
import compose.input.KeyShortcut

/**
 * The key shortcuts of one window. Composables [register] theirs while they are in the composition; the window
 * passes its key events to [trigger].
 */
class KeyShortcutsManager {
    /**
     * A plain list, not snapshot state: changes don't recompose anything. Registration order is
     * the match priority.
     */
    private val registrations = mutableListOf<Pair<KeyShortcut, State<() -> Unit>>>()

    /** Registers [shortcut] while the caller is in the composition; the latest [action] is the one run. */
    @Composable
    fun register(shortcut: KeyShortcut, action: () -> Unit) {
        // A State, so trigger reads the latest action without registering again.
        val currentAction = rememberUpdatedState(action)
        // A new shortcut removes the old entry and appends a new one at the end of the list.
        DisposableEffect(this, shortcut) {
            // remove() compares the pair's shortcut and State object, both owned by this call, so
            // only this entry goes.
            val registration = shortcut to currentAction
            registrations.add(registration)
            onDispose { registrations.remove(registration) }
        }
    }

    /** Runs the first action whose shortcut matches the key-down [event]; returns whether one ran. */
    fun trigger(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // Several matches: the earliest registration wins.
        val action = registrations.firstOrNull { it.first.matches(event) }?.second?.value ?: return false
        action()
        return true
    }
}

/**
 * Using it without a provider throws.
 */
val LocalKeyShortcutsManager = staticCompositionLocalOf<KeyShortcutsManager> {
    error("No KeyShortcutsManager provided")
}
