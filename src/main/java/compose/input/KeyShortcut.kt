package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.*
import androidx.compose.ui.input.pointer.*
import org.jetbrains.skiko.hostOs

/**
 * Matches an exact set of pressed modifier keys: the ones asked for must be down, all others up.
 * "Cmd" is Ctrl, or Meta (⌘) on macOS. Built as `KeyboardModifierMatcher().shift().cmd()`.
 */
class KeyboardModifierMatcher private constructor(
    private val shift: Boolean,
    private val alt: Boolean,
    private val cmd: Boolean,
) {
    /**
     * Starts with no modifier required; the builder calls below add to it.
     */
    constructor() : this(false, false, false)

    /**
     * Each builder returns a new matcher and never changes this one, so the shared None and
     * Command can't be altered.
     */
    fun shift() = KeyboardModifierMatcher(true, alt, cmd)
    fun alt() = KeyboardModifierMatcher(shift, true, cmd)
    fun cmd() = KeyboardModifierMatcher(shift, alt, true)

    private fun matches(shift: Boolean, alt: Boolean, ctrl: Boolean, meta: Boolean): Boolean {
        // The key that isn't "cmd" on this OS must be up too, so Ctrl+C and ⌘C differ on macOS
        val (cmdKey, otherKey) = if (hostOs.isMacOS) meta to ctrl else ctrl to meta
        // On Windows, shift().cmd() matches Shift+Ctrl+N but not Shift+Ctrl+Alt+N or
        // Shift+Ctrl+Meta+N.
        return shift == this.shift && alt == this.alt && cmdKey == cmd && !otherKey
    }

    fun matches(event: KeyEvent) =
        matches(event.isShiftPressed, event.isAltPressed, event.isCtrlPressed, event.isMetaPressed)

    /** Matches the modifiers held during a pointer event. */
    fun matches(modifiers: PointerKeyboardModifiers) =
        matches(modifiers.isShiftPressed, modifiers.isAltPressed, modifiers.isCtrlPressed, modifiers.isMetaPressed)

    /** The modifiers as a prefix of a shortcut's text, e.g. "Shift+Ctrl+"; empty for [None]. */
    override fun toString() = buildString {
        if (shift) append("Shift+")
        // macOS labels its Alt key Option, and its command key Cmd below.
        if (alt) append(if (hostOs.isMacOS) "Option+" else "Alt+")
        if (cmd) append(if (hostOs.isMacOS) "Cmd+" else "Ctrl+")
    }

    companion object {
        /** No modifier pressed. */
        val None = KeyboardModifierMatcher()
        /** Only the command modifier (Ctrl; ⌘ on macOS) pressed. */
        val Command = None.cmd()
    }
}

/** A key with modifiers; `a + b` matches either alternative. Its text (e.g. "Ctrl+N") is shown in the UI. */
class KeyShortcut private constructor(private val alternatives: List<Pair<Key, KeyboardModifierMatcher>>) {
    /**
     * The default None means no modifier may be held, so Shift+Enter doesn't match
     * KeyShortcut(Key.Enter).
     */
    constructor(key: Key, modifier: KeyboardModifierMatcher = KeyboardModifierMatcher.None) :
        this(listOf(key to modifier))

    /**
     * Keeps the alternatives in order; matching needs any one of them, and the text lists them in
     * this order.
     */
    operator fun plus(other: KeyShortcut) = KeyShortcut(alternatives + other.alternatives)

    fun matches(event: KeyEvent) = alternatives.any { (key, modifier) -> event.key == key && modifier.matches(event) }

    // Key.toString() is "Key: " followed by AWT's key text ("N", "Enter", ...); both Enter keys read "Enter"
    override fun toString() = alternatives
        .map { (key, modifier) -> "$modifier${key.toString().removePrefix("Key: ")}" }
        .distinct()
        .joinToString(" or ")

    /**
     * Both Enter keys are named "Enter", so this shortcut's text reads just "Enter".
     */
    companion object {
        /** Either the main Enter key or the numeric keypad's. */
        fun anyEnter() = KeyShortcut(Key.Enter) + KeyShortcut(Key.NumPadEnter)
    }
}

/**
 * Runs [handle] when a key-down event matches [shortcut], and consumes the event. With [onPreview] the event is
 * seen before the focused element (e.g. a text field) gets it.
 */
fun Modifier.onKeyShortcut(shortcut: KeyShortcut, onPreview: Boolean = false, handle: () -> Unit): Modifier {
    // Returns true only when handled, so the event is consumed; key-up events and other keys go on
    // to the next handler.
    val onEvent = { event: KeyEvent ->
        (event.type == KeyEventType.KeyDown && shortcut.matches(event)).also { if (it) handle() }
    }
    // Preview handlers run from the root down, before the focused element; plain key handlers run
    // after it, from the element up.
    return if (onPreview) onPreviewKeyEvent(onEvent) else onKeyEvent(onEvent)
}
