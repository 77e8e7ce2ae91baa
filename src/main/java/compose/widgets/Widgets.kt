package compose.widgets

import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.*

/** Shows the text followed by [suffix]; the suffix is never part of the value and the cursor can't enter it. */
@Composable
fun rememberAppendSuffixTransformation(suffix: () -> String): VisualTransformation {
    // Read on every composition; remember rebuilds the transformation only when the string
    // changes.
    val suffixText = suffix()
    return remember(suffixText) {
        VisualTransformation { text ->
            val offsetMapping = object : OffsetMapping {
                // The suffix comes after the text, so text offsets don't move.
                override fun originalToTransformed(offset: Int) = offset
                // Offsets inside the suffix map to the end of the text: for "12" with " km",
                // offset 4 gives 2.
                override fun transformedToOriginal(offset: Int) = offset.coerceAtMost(text.length)
            }
            TransformedText(text + AnnotatedString(suffixText), offsetMapping)
        }
    }
}

/** A material (raised) button showing [text]. */
@Composable
fun RaisedButtonWithText(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, modifier, enabled) { Text(text) }
}
