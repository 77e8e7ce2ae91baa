package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import compose.widgets.AutoSuggestTextFieldProvider

/**
 * Supplies the text field drawn by an auto-suggest widget; single-line because it holds one ship
 * name.
 */
private class ShipSelectionFieldProvider(
  private val label: @Composable () -> Unit,
) : AutoSuggestTextFieldProvider {

  @Composable
  override fun provideTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    textFieldModifier: Modifier
  ) {
    IxlavikTheme.OutlinedTextField(
      value = value,
      onValueChange = onValueChange,
      label = label,
      modifier = textFieldModifier,
      singleLine = true,
    )

  }
}
