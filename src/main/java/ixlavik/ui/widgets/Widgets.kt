package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.*
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import ixlavik.ui.*
import ixlavik.ui.Icon

/**
 * A window's layout: [leftPanel], [content] taking the remaining width and [rightPanel], with
 * dividers between them; [statusBar] along the bottom.
 */
@Composable
fun ThreePanelScaffold(
    leftPanel: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
    rightPanel: (@Composable () -> Unit)? = null,
    statusBar: (@Composable () -> Unit)? = null,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // Without a status bar the bottom bar is empty.
    Scaffold(modifier, rememberScaffoldState(snackbarHostState = snackbarHostState), bottomBar = statusBar ?: {}) { padding ->
        Row(Modifier.padding(padding).fillMaxSize()) {
            if (leftPanel != null) {
                // Bounded, so a left panel that fills its space leaves room for the content
                Box(Modifier.widthIn(max = 360.dp).fillMaxHeight()) { leftPanel() }
                Divider(Modifier.fillMaxHeight().width(1.dp))
            }
            // weight(1f) gives the content the width left after both panels are measured.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                content()
            }
            if (rightPanel != null) {
                Divider(Modifier.fillMaxHeight().width(1.dp))
                // The right panel gets no width bound; its own content sizes it.
                rightPanel()
            }
        }
    }
}

/** Text that looks and acts like a link. */
@Composable
fun ClickableText(text: String, modifier: Modifier = Modifier, action: () -> Unit) {
    Text(
        text = text,
        modifier = modifier.clickable(onClick = action).pointerHoverIcon(PointerIcon.Hand),
        color = MaterialTheme.colors.primary,
        textDecoration = TextDecoration.Underline,
    )
}

/**
 * Writes the new value straight into [checked].
 */
@Composable
fun CheckboxedText(text: String, checked: MutableState<Boolean>, modifier: Modifier = Modifier, enabled: Boolean = true) {
    CheckboxedText(text, checked.value, { checked.value = it }, modifier, enabled)
}

/** A checkbox with a label; clicking the label toggles it too. */
@Composable
fun CheckboxedText(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The row handles clicks and semantics, so the label toggles too and the pair forms one
    // checkbox node.
    Row(modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        // A null callback leaves the box unclickable on its own, so a click toggles once, through
        // the row.
        Checkbox(checked, onCheckedChange = null, enabled = enabled)
        Text(text)
    }
}

/** A radio button with a label; clicking the label selects it too. */
@Composable
fun RadioButtonWithText(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.selectable(selected, role = Role.RadioButton, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // As with CheckboxedText, only the row handles the click.
        RadioButton(selected, onClick = null)
        Text(text)
    }
}

/** A field for a search query, with a button that clears it. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    IxlavikTheme.OutlinedTextField(value, onValueChange, modifier, label = { Text(label) }, singleLine = true, trailingIcon = {
        if (value.isEmpty()) {
            // An empty query shows a plain search icon, since there is nothing to clear.
            Icons.Search()
        } else {
            // Clearing goes through onValueChange, so the caller's state stays the only source of
            // the value.
            IconButton(onClick = { onValueChange("") }) { Icons.Cancel() }
        }
    })
}

/** Draws a [Spinner]'s text field, which must show the [arrows] (e.g. as its trailing icon). */
interface SpinnerTextFieldProvider {
    /**
     * Lets the caller choose the field's style; the Spinner only supplies the arrows.
     */
    @Composable
    fun textField(value: String, onValueChange: (String) -> Unit, arrows: @Composable () -> Unit)
}

/** A text field with up and down arrows that call [onIncrement] and [onDecrement]. */
@Composable
fun Spinner(value: String, onValueChange: (String) -> Unit, onIncrement: () -> Unit, onDecrement: () -> Unit, textFieldProvider: SpinnerTextFieldProvider) {
    textFieldProvider.textField(value, onValueChange) {
        // Smaller than icon buttons, so both fit in the height of a text field
        Column {
            // Two 20 dp arrows stacked take 40 dp.
            Icon(IxlavikTheme.iconStyle.KeyboardArrowUp, "Increase", Modifier.size(20.dp).clickable(onClick = onIncrement))
            Icon(IxlavikTheme.iconStyle.KeyboardArrowDown, "Decrease", Modifier.size(20.dp).clickable(onClick = onDecrement))
        }
    }
}
