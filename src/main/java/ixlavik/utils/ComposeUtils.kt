package ixlavik.utils

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/** A [State] whose value never changes. */
fun <T> immutableStateOf(value: T): State<T> = ImmutableState(value)

/**
 * Holds no snapshot state, so reading it never triggers recomposition.
 */
private class ImmutableState<T>(override val value: T) : State<T>

/**
 * Shows the platform's dialog for choosing a file to read; [onResult] gets the file, or null if
 * the user cancelled.
 */
@Composable
fun NativeReadFilePickerDialog(title: String, filenameFilter: FilenameFilter, onResult: (File?) -> Unit) {
    // The effect starts once, so it reads the latest callback through this state instead of
    // capturing the first one.
    val currentOnResult by rememberUpdatedState(onResult)
    // Shown from an effect, not during composition: the modal dialog runs a nested event loop on
    // the UI thread until it closes, and the result then arrives on that thread.
    LaunchedEffect(Unit) {
        // LOAD opens the dialog for choosing an existing file. No owner frame is given.
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        dialog.filenameFilter = filenameFilter
        dialog.isVisible = true
        // file is null when the user cancels; otherwise the name is resolved against the chosen
        // directory.
        currentOnResult(dialog.file?.let { File(dialog.directory, it) })
    }
}

/** Accepts the file names that end with "." and one of [extensions]. */
fun extensionFilenameFilter(ignoreCase: Boolean, vararg extensions: String) = FilenameFilter { _, name ->
    extensions.any { name.endsWith(".$it", ignoreCase) }
}

/** A read-only field showing [selectedItem]; clicking it opens a menu of [items] to choose from. */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun <T> TextDropdownField(
    items: List<T>,
    selectedItem: T,
    onItemSelected: (Int, T) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    itemToString: (T) -> String = { it.toString() },
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // The field is readOnly, so the empty change handler never receives edits.
        IxlavikTheme.OutlinedTextField(
            itemToString(selectedItem), {}, Modifier.fillMaxWidth(), label = label?.let { { Text(it) } }, singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) }, readOnly = true,
        )
        ExposedDropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // The index is passed on too, so equal items can still be told apart.
            items.forEachIndexed { index, item ->
                DropdownMenuItem({ expanded = false; onItemSelected(index, item) }) { Text(itemToString(item)) }
            }
        }
    }
}
