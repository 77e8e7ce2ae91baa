/*
 * Builds the settings window: a list of panes on the left and the selected pane's editors beside
 * it. Each editor reads its value from IxlavikContext.settings and writes a change back at once,
 * mostly through setAndSave, so no separate save step exists. The UI scale pane keeps its own text
 * state, and its arrows go through applyScaleFactor, which stores the value only if the text
 * parses within 0.5 to 3.0. The export template fields assign their settings property directly and
 * then save.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import ixlavik.*
import ixlavik.fitting.SkillSet
import ixlavik.tournaments.builtInTournaments
import ixlavik.ui.*
import ixlavik.ui.tournaments.CompositionExportOptionsEditor
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.Spinner
import ixlavik.utils.TextDropdownField
import kotlin.math.roundToInt

/** Sets and saves at once, so a change survives a crash. */
private fun <T> MutableState<T>.setAndSave(value: T) {
    // The value is set before saving, so the saved settings already hold it.
    this.value = value
    IxlavikContext.saveSettings()
}

/**
 * Shared by every pane, so all of them get the same padding and spacing.
 */
@Composable
private fun PaneColumn(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.padding(IxlavikTheme.spacing.large), Arrangement.spacedBy(IxlavikTheme.spacing.medium), content = content)

@Composable
fun AppearanceSettingsPane() = PaneColumn {
    // Remembered text rather than the stored number, so text that is still being typed and is not
    // yet valid stays in the field.
    val text = remember { mutableStateOf(IxlavikContext.settings.uiScaleFactor.value.toString()) }
    // The arrows step from the applied scale, which is always in range
    fun step(delta: Double) {
        // The step starts from the applied scale, not from the text, so invalid text such as "abc"
        // is replaced. Rounding to one decimal removes float noise: 1.2 + 0.1 is
        // 1.2999999999999998, which becomes 13 when multiplied by 10 and rounded, and then 1.3. A
        // step past the range, such as 3.0 to 3.1, changes the text but is not stored.
        text.value = (((IxlavikTheme.uiScaleFactor + delta) * 10).roundToInt() / 10.0).toString()
        applyScaleFactor(text)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
        Text("UI scale", Modifier.alignBy(LastBaseline))
        // The provider is remembered once, so it keeps referring to the same text state across
        // recompositions.
        Spinner(text.value, { text.value = it }, { step(0.1) }, { step(-0.1) }, remember { ScaleFactorTextFieldProvider(this, text) })
    }
}

@Composable
fun FitExportOptionsSettingsPane() = PaneColumn {
    val s = IxlavikContext.settings.fitExportOptions
    // Read once per composition; each checkbox copies this snapshot with a single flag changed.
    val o = s.value
    CheckboxedText("Modules", o.includeModules, { s.setAndSave(o.copy(includeModules = it)) })
    CheckboxedText("Drones", o.includeDrones, { s.setAndSave(o.copy(includeDrones = it)) })
    CheckboxedText("Implants", o.includeImplants, { s.setAndSave(o.copy(includeImplants = it)) })
    CheckboxedText("Boosters", o.includeBoosters, { s.setAndSave(o.copy(includeBoosters = it)) })
}

@Composable
fun SkillSetsSettingsPane() = PaneColumn {
    val defaultName = IxlavikContext.settings.defaultSkillSetName
    Text("Click a skill set to compute fits with it")
    for (skillSet in SkillSet.builtIn) {
        val isDefault = skillSet.name == defaultName.value
        // Selecting a skill set both saves it as the default and applies it to the fits right
        // away.
        Row(Modifier.selectable(isDefault) {
            defaultName.setAndSave(skillSet.name)
            IxlavikContext.fits.setSkillSet(skillSet)
        }, verticalAlignment = Alignment.CenterVertically) {
            Text(skillSet.name)
            if (isDefault) Icons.DefaultSkillSet(Modifier.padding(start = IxlavikTheme.spacing.xsmall))
        }
    }
}

@Composable
fun TournamentsSettingsPane() = PaneColumn {
    val settings = IxlavikContext.settings
    // The leading null is shown as "None" and lets the user clear the current tournament.
    TextDropdownField(
        listOf(null) + builtInTournaments.map { it.name }, settings.tournamentName.value, { _, name -> settings.tournamentName.setAndSave(name) },
        label = "Current tournament", itemToString = { it ?: "None" },
    )
    CheckboxedText("Use tournament rules", settings.useTournamentRules.value, { settings.useTournamentRules.setAndSave(it) })
    CompositionExportOptionsEditor(settings.compositionExportOptions.value) { settings.compositionExportOptions.setAndSave(it) }
    // Each field copies this snapshot with one template changed and assigns the whole settings
    // object.
    val t = settings.compositionExportTemplates
    @Composable
    fun templateField(label: String, value: String, update: (String) -> CompositionExportTemplatesSettings) =
        IxlavikTheme.OutlinedTextField(value, {
            settings.compositionExportTemplates = update(it)
            // Saved by hand because this property is assigned directly instead of going through
            // setAndSave.
            IxlavikContext.saveSettings()
        }, Modifier.fillMaxWidth(), label = { Text("$label template") })
    templateField("Title", t.titleTemplate) { t.copy(titleTemplate = it) }
    templateField("Ship", t.shipTemplate) { t.copy(shipTemplate = it) }
    templateField("Utility", t.utilityTemplate) { t.copy(utilityTemplate = it) }
    templateField("Note", t.noteTemplate) { t.copy(noteTemplate = it) }
}

@Composable
fun AboutPane() = PaneColumn {
    Text("Ixlavik", style = IxlavikTheme.textStyles.largeHeading)
    Text("Version 1.0")
}

/**
 * True only for numbers from 0.5 to 3.0 inclusive; "abc" yields null, and null == true is false.
 */
fun isScaleFactorTextValid(scaleFactorText: MutableState<String>): Boolean =
    scaleFactorText.value.toDoubleOrNull()?.let { it in 0.5..3.0 } == true

/** Stores a valid scale in the settings and the theme (every window redraws). */
fun applyScaleFactor(scaleFactorText: MutableState<String>) {
    if (!isScaleFactorTextValid(scaleFactorText)) return
    IxlavikContext.settings.uiScaleFactor.setAndSave(scaleFactorText.value.toDouble())
}

@Composable
fun SettingsWindow() {
    val manager = LocalIxlavikWindowManager.current
    SimpleSavedWindow(manager.settingsWindowState, manager::closeSettingsWindow, "Settings", IxlavikTheme.sizes.settingsWindowDefaultSize) {
        SettingsWindowContent()
    }
}

@Composable
internal fun SettingsWindowContent() {
    // The selection lives only while this content is composed, so reopening the window starts at
    // the default pane.
    val (selectedPane, select) = remember { mutableStateOf(SettingsPane.default) }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(180.dp)) {
            for (pane in SettingsPane.entries) Text(
                pane.displayName,
                Modifier.fillMaxWidth().selectable(pane == selectedPane) { select(pane) }
                    .background(if (pane == selectedPane) IxlavikTheme.colors.base().selectedBackground else Color.Transparent)
                    .padding(IxlavikTheme.spacing.small),
            )
        }
        Divider(Modifier.fillMaxHeight().width(1.dp))
        // Each pane starts scrolled to its top
        key(selectedPane) {
            // The scroll state is remembered inside the key, so switching panes discards the old
            // state and the new pane starts at its top.
            val modifier = if (selectedPane.verticallyScrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier
            // The weight lets the pane take all the width left beside the 180 dp list and the
            // divider.
            Column(modifier.weight(1f)) { selectedPane.content() }
        }
    }
}
