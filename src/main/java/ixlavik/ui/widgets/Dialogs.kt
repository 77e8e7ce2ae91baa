package ixlavik.ui.widgets

import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.*
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ixlavik.ui.IxlavikTheme

enum class DialogInitiallyFocusedButton { Confirm, Cancel }

/**
 * A modal dialog inside the window with "Cancel" and [confirmText] buttons. Confirming calls
 * [onConfirmRequest] and then [onDismissRequest]; Cancel, Escape and a click outside call only
 * [onDismissRequest].
 */
@Composable
fun InnerDialog(
    title: String,
    confirmText: String,
    onDismissRequest: () -> Unit,
    onConfirmRequest: () -> Unit,
    confirmEnabled: Boolean = true,
    initiallyFocusedButton: DialogInitiallyFocusedButton? = null,
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismissRequest) {
        Surface(
            // Escape gets here only if the focused element did not use it (e.g. to close a menu)
            modifier = Modifier.onKeyEvent {
                // Only the key-down counts, so a single press of Escape dismisses once. Returning
                // true marks it consumed and stops it from travelling further.
                val escape = it.key == Key.Escape && it.type == KeyEventType.KeyDown
                if (escape) onDismissRequest()
                escape
            },
            shape = MaterialTheme.shapes.medium,
            elevation = 8.dp,
        ) {
            Column(Modifier.padding(IxlavikTheme.spacing.larger), Arrangement.spacedBy(IxlavikTheme.spacing.large)) {
                Text(title, style = IxlavikTheme.textStyles.largeHeading)
                content()
                val confirmFocusRequester = remember { FocusRequester() }
                val cancelFocusRequester = remember { FocusRequester() }
                Row(Modifier.align(Alignment.End), Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
                    TextButton(onDismissRequest, Modifier.focusRequester(cancelFocusRequester)) {
                        Text("Cancel")
                    }
                    // Confirming runs onConfirmRequest first and then dismisses. In
                    // StandardDialogsHost, dismissing clears the current request.
                    Button({ onConfirmRequest(); onDismissRequest() }, Modifier.focusRequester(confirmFocusRequester), confirmEnabled) {
                        Text(confirmText)
                    }
                }
                // Runs once while this dialog stays in composition, after the buttons' requesters
                // are attached. The key(shown) in StandardDialogsHost restarts it for each new
                // request.
                LaunchedEffect(Unit) {
                    when (initiallyFocusedButton) {
                        DialogInitiallyFocusedButton.Confirm -> confirmFocusRequester.requestFocus()
                        DialogInitiallyFocusedButton.Cancel -> cancelFocusRequester.requestFocus()
                        null -> {}
                    }
                }
            }
        }
    }
}

/** Dialogs that event handlers and coroutines can bring up. */
interface StandardDialogs {
    /** [onConfirm] runs only if the user confirms. */
    fun showConfirmDialog(title: String, confirmText: String, onConfirm: () -> Unit)

    fun showErrorDialog(message: String)
}

/**
 * Static with no default, so reading it outside a StandardDialogsHost throws.
 */
val LocalStandardDialogs = staticCompositionLocalOf<StandardDialogs> { error("No StandardDialogsHost") }

private class DialogRequest(val title: String, val confirmText: String, val message: String?, val onConfirm: () -> Unit)

/**
 * Provides [LocalStandardDialogs] to [content] and shows the dialog last asked for. Each window
 * wraps its content in it.
 */
@Composable
fun StandardDialogsHost(content: @Composable () -> Unit) {
    var request: DialogRequest? by remember { mutableStateOf(null) }
    val dialogs = remember {
        object : StandardDialogs {
            override fun showConfirmDialog(title: String, confirmText: String, onConfirm: () -> Unit) {
                // A new request replaces any dialog already showing; at most one is shown at a
                // time.
                request = DialogRequest(title, confirmText, null, onConfirm)
            }

            override fun showErrorDialog(message: String) {
                // The confirm action is empty, so "OK" only closes the dialog.
                request = DialogRequest("Error", "OK", message) {}
            }
        }
    }
    /**
     * The content is provided before the early return, so it stays composed whether or not a
     * dialog is shown.
     */
    CompositionLocalProvider(LocalStandardDialogs provides dialogs, content = content)
    val shown = request ?: return
    // Keyed so that a new request gets a fresh dialog, with its initial focus
    key(shown) {
        // DialogRequest has no equals, so each show call is a new key, even with the same texts.
        InnerDialog(shown.title, shown.confirmText, { request = null }, shown.onConfirm, initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm) {
            shown.message?.let { Text(it) }
        }
    }
}
