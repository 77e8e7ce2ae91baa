/*
 * Supplies the text field that a spinner widget draws for the scale setting. It takes the
 * spinner's value, change callback and arrow buttons and puts them in a themed single-line field.
 * The shared scaleFactorText state is read both to flag errors and to apply the scale when Enter
 * is pressed.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.rememberAppendSuffixTransformation
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.SpinnerTextFieldProvider

internal class ScaleFactorTextFieldProvider(
    private val scope: RowScope,
    private val scaleFactorText: MutableState<String>,
) : SpinnerTextFieldProvider {
    @Composable
    override fun textField(
        value: String,
        onValueChange: (String) -> Unit,
        arrows: @Composable () -> Unit,
    ) {
        IxlavikTheme.OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text("Scale") },
            trailingIcon = arrows,
            // Shows the value followed by a narrow no-break space and an "x"
            visualTransformation = rememberAppendSuffixTransformation { "\u202Fx" },
            singleLine = true,
            isError = !isScaleFactorTextValid(scaleFactorText),
            modifier = with(scope) {
                // alignBy only exists inside a RowScope, so the stored scope is entered here to
                // line the field up on its last text baseline.
                Modifier.width(120.dp).alignBy(LastBaseline)
            }.onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
                // With onPreview set, the shortcut fires before the field itself handles the Enter
                // key.
                applyScaleFactor(scaleFactorText)
            },
        )
    }
}
