/*
 * Shows a dialog for creating a new fit, where the user picks a ship hull from an auto-suggest
 * field and types a fit name. The ship field resolves the chosen text to a ShipType and reports it
 * up to the dialog's state, and picking a suggestion moves focus on to the name field. Creating is
 * enabled only while both a hull and a non-blank name are present. When tournament rules are
 * active, illegal hulls are tinted in the suggestion list and an error line appears under the
 * fields.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.AutoSuggestTextField
import compose.widgets.AutoSuggestTextFieldProvider
import compose.widgets.SuggestionChosenAction
import eve.data.ShipType
import ixlavik.IxlavikContext
import ixlavik.ui.widgets.InnerDialog

@Composable
fun NewFitDialog(onDismiss: () -> Unit, createNewFit: (fitName: String, shipType: ShipType) -> Unit) {
    var shipType by remember { mutableStateOf<ShipType?>(null) }
    var fitName by remember { mutableStateOf("") }
    // Reads both state values, so the confirm button and the Enter shortcut follow them; a name of
    // only spaces counts as blank and keeps creation disabled.
    val canCreateNewFit by remember { derivedStateOf { shipType != null && !fitName.isBlank() } }

    // Passed to the dialog's confirm button; the Enter shortcut on the name field calls this and
    // then onDismiss.
    fun onConfirm() {
        if (!canCreateNewFit) return
        // shipType is a delegated state property, so it cannot be smart-cast; let captures the
        // non-null value for the call.
        shipType?.let { createNewFit(fitName, it) }
    }

    InnerDialog(
        title = "New Fit",
        confirmText = "Create",
        onDismissRequest = onDismiss,
        onConfirmRequest = ::onConfirm,
        confirmEnabled = canCreateNewFit,
    ) {
        Column(
            modifier = Modifier.width(280.dp),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            // Remembered so the same requesters survive recomposition; the ship one takes initial
            // focus and the name one is focused after a suggestion is chosen.
            val shipTypeFocusRequester = remember { FocusRequester() }
            val fitNameFocusRequester = remember { FocusRequester() }
            ShipSelectionField(
                onShipSelected = { shipType = it },
                onSuggestedShipSelected = { fitNameFocusRequester.requestFocus() },
                label = { Text("Ship Hull") },
                modifier = Modifier
                    .focusRequester(shipTypeFocusRequester)
                    .fillMaxWidth()
            )
            // Enter confirms and closes the dialog only when creation is allowed; otherwise the
            // key does nothing here.
            IxlavikTheme.OutlinedTextField(
                value = fitName,
                onValueChange = { fitName = it },
                modifier = Modifier
                    .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true, handle = { if (canCreateNewFit) { onConfirm(); onDismiss() } })
                    .focusRequester(fitNameFocusRequester)
                    .fillMaxWidth(),
                label = { Text("Fit Name") },
                singleLine = true,
            )
            // Null when no tournament rules are active.
            val tournamentRules = IxlavikContext.tournaments.activeRules
            shipType?.let {
                // Comparing with false treats null rules as legal, so the warning shows only when
                // rules exist and reject the hull.
                if (tournamentRules?.isShipLegal(it) == false) {
                    Text(
                        "${it.name} is illegal in ${IxlavikContext.tournaments.activeTournamentDescriptor!!.shortName}",
                        style = LocalTextStyle.current.copy(color = IxlavikTheme.colors.base().errorContent)
                    )
                }
            }

            // Keyed on Unit, so it runs once when the column enters composition and not on later
            // recompositions.
            LaunchedEffect(Unit) {
                shipTypeFocusRequester.requestFocus()
            }
        }
    }
}

@Composable
private fun ShipSelectionField(
    onShipSelected: (ShipType?) -> Unit,
    onSuggestedShipSelected: () -> Unit,
    label: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Exact-name lookup; text that matches no ship yields null.
    val shipsByName = IxlavikContext.eveData.shipTypeByName
    val tournamentRules = IxlavikContext.tournaments.activeRules

    var shipType by remember { mutableStateOf<ShipType?>(null) }
    val suggestionsList = IxlavikContext.autoSuggest.shipTypes
    // Either Enter or Tab completes the entry.
    val enterOrTabToSelectFirstSuggestion = KeyShortcut.anyEnter().plus(KeyShortcut(Key.Tab))
    // Lets the auto-suggest field draw the themed outlined text field, with the caller's label and
    // a single line.
    val textFieldProvider = object : AutoSuggestTextFieldProvider {
        @Composable
        override fun TextField(
            value: String,
            onValueChange: (String) -> Unit,
            modifier: Modifier
        ) {
            IxlavikTheme.OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = modifier,
                label = label,
                singleLine = true,
            )
        }
    }
    // Text with no matching ship, such as a partial name, gives null, which clears the dialog's
    // hull and disables Create.
    val onTextChosen =
        { typeName: String ->
            val chosenShipType = shipsByName[typeName]
            shipType = chosenShipType
            onShipSelected(chosenShipType)
        }
    // Ignores which ship and which action were chosen; it only hands focus on to the fit name
    // field.
    val onSuggestionChosen = { _: ShipType, _: SuggestionChosenAction -> onSuggestedShipSelected() }

    AutoSuggestTextField(
        items = suggestionsList,
        getItemString = ShipType::name,
        onTextChosen = onTextChosen,
        onSuggestionChosen = onSuggestionChosen,
        onFinalAutoSuggestEntryKeys = enterOrTabToSelectFirstSuggestion,
        modifier = modifier,
        suggestedItem = { Text(it.name) },
        suggestionsEmptyContent = { Text("No such ship") },
        dropdownModifier = {
            // Ships illegal in the active tournament are highlighted in the suggestions
            val rowModifier = Modifier.fillMaxWidth()
            if (tournamentRules?.isShipLegal(it) == false)
                rowModifier.background(IxlavikTheme.colors.base().errorBackground)
            else
                rowModifier
        },
        textFieldProvider = textFieldProvider
    )
}
