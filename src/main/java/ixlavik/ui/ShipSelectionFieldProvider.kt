/*
 * Adapts the auto-suggest text field contract to the theme's outlined text field, passing value,
 * change callback and modifier straight through and fixing it to one line under the given label.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import compose.widgets.AutoSuggestTextFieldProvider

private class ShipSelectionFieldProvider(
  private val label: @Composable () -> Unit,
) : AutoSuggestTextFieldProvider {

  @Composable
  override fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier
  ) {
    IxlavikTheme.OutlinedTextField(
      value = value,
      onValueChange = onValueChange,
      label = label,
      modifier = modifier,
      singleLine = true,
    )

  }
}
