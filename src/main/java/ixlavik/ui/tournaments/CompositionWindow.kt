package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import compose.widgets.*
import ixlavik.*
import ixlavik.tournaments.*
import ixlavik.tournaments.Composition
import ixlavik.tournaments.StoredComposition.StoredCompositionShip
import ixlavik.ui.*
import ixlavik.ui.widgets.*
import ixlavik.utils.TextDropdownField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Copies compositions to the clipboard; without options, it asks for them first. */
class CompositionExporter(
    private val clipboardManager: ClipboardManager,
    private val snackbarHost: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
) {
    // The composition whose options dialog is shown
    private var asking: Composition? by mutableStateOf(null)

    fun copy(composition: Composition, options: CompositionExportOptionSettings? = null) {
        if (options == null) asking = composition
        else coroutineScope.launch {
            clipboardManager.setText(AnnotatedString(composition.clipboardText(options)))
            snackbarHost.showSnackbar("Composition copied")
        }
    }

    @Composable
    fun content() {
        val composition = asking ?: return
        val options = IxlavikContext.settings.compositionExportOptions
        CompositionExportOptionsDialog(options.value, { options.value = it }, { asking = null }, "Copy") { copy(composition, it) }
    }
}

/** Fills the export templates of [composition]. */
class CompositionTemplateReplacements(private val composition: Composition, private val templates: CompositionExportTemplatesSettings) {
    fun title(): String = templates.titleTemplate.replaceTemplateToken("name", composition.name)

    /** `$eftFit(prefix)$` becomes the ship's fit in EFT text, each line after the prefix; nothing without a fit. */
    suspend fun ship(ship: CompositionShip, count: Int): String {
        val eft = ship.fitHandle?.let { IxlavikContext.fits.engineFitOf(it).toEft(it.name) }
        return templates.shipTemplate.replaceTemplateToken("count", "$count").replaceTemplateToken("ship", ship.shipType.name)
            .replace(EftFitTokenRegex) { token -> eft?.lines()?.joinToString("\n") { token.groupValues[1] + it }.orEmpty() }
    }

    fun utilityLine(line: UtilitySummaryLine): String = templates.utilityTemplate.replaceTemplateToken("count", "${line.count}")
        .replaceTemplateToken("utility", line.name).replaceTemplateToken("ships", line.summary)

    fun note(): String = templates.noteTemplate.replaceTemplateToken("note", composition.note)
}

@Composable
fun TournamentWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    SimpleSavedWindow(windowManager.tournamentWindowState, windowManager::closeTournamentWindow, "Tournament", IxlavikTheme.sizes.tournamentWindowDefaultSize) {
        TournamentWindowContent()
    }
}

/** The current tournament's compositions, and an editor of the selected one. */
@Composable
internal fun TournamentWindowContent() {
    val snackbarHostState = remember { SnackbarHostState() }
    val tournament = currentTournamentDescriptor
    val tournaments = IxlavikContext.tournaments
    val compositions = tournament?.let { tournaments.compositionsOf(it) }.orEmpty()
    var selected by remember(tournament) { mutableStateOf(0) }
    val clipboardManager = LocalClipboardManager.current
    val dialogs = LocalStandardDialogs.current
    fun add(composition: StoredComposition) {
        tournaments.update(tournament!!) { this.add(composition) }
        selected = compositions.lastIndex
    }
    CompositionLocalProvider(LocalSnackbarHost provides snackbarHostState) {
        ThreePanelScaffold(snackbarHostState = snackbarHostState, leftPanel = {
            Column(Modifier.width(220.dp).padding(IxlavikTheme.spacing.small), Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
                if (tournament == null) return@Column Text("No tournament is chosen; choose one in the settings")
                Text(tournament.name, style = IxlavikTheme.textStyles.mediumHeading)
                RaisedButtonWithText("New Composition") { add(StoredComposition("Composition ${compositions.size + 1}", emptyList())) }
                RaisedButtonWithText("Paste") {
                    compositionFromClipboardText(clipboardManager.getText()?.text.orEmpty())?.let(::add)
                        ?: dialogs.showErrorDialog("The clipboard holds no composition")
                }
                compositions.forEachIndexed { index, composition ->
                    RadioButtonWithText(composition.name, index == selected, { selected = index })
                }
            }
        }, content = {
            if (tournament != null && selected in compositions.indices) CompositionEditor(tournament, selected)
        })
    }
}

/** Edits the composition at [index] of [tournament]'s; each edit is saved. */
@Composable
private fun CompositionEditor(tournament: TournamentDescriptor, index: Int) {
    val stored = IxlavikContext.tournaments.compositionsOf(tournament)[index]
    val composition = Composition(stored, tournament)
    fun update(edit: StoredComposition.() -> StoredComposition) = IxlavikContext.tournaments.update(tournament) { this[index] = this[index].edit() }
    fun updateShip(i: Int, ship: StoredCompositionShip?) = update { copy(ships = ships.toMutableList().apply { if (ship == null) removeAt(i) else set(i, ship) }) }
    val exporter = rememberCompositionExporter()
    val dialogs = LocalStandardDialogs.current
    val costs = tournament.rules.shipsCost(composition)
    Column(Modifier.verticalScroll(rememberScrollState()).padding(IxlavikTheme.spacing.large), Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        IxlavikTheme.OutlinedTextField(stored.name, { update { copy(name = it) } }, label = { Text("Name") }, singleLine = true)
        stored.ships.forEachIndexed { i, ship ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                val shipType = composition.ships[i]?.shipType
                Text(shipType?.name ?: "Empty Slot", Modifier.width(160.dp))
                if (ship != null && shipType != null) {
                    CheckboxedText("Active", ship.active, { updateShip(i, ship.copy(active = it)) })
                    val fits = listOf(null) + IxlavikContext.fits.handles.filter { it.shipTypeId == ship.shipTypeId }
                    TextDropdownField(fits, composition.ships[i]?.fitHandle, { _, fit -> updateShip(i, ship.copy(fitId = fit?.fitId)) }, Modifier.width(240.dp), "Fit", { it?.name ?: "No fit" })
                    Text(if (tournament.rules.isShipLegal(shipType)) "  ${costs[i]}" else "  Illegal", Modifier.width(80.dp))
                }
                ClickableText("Remove") { updateShip(i, null) }
            }
        }
        // Keyed by the ship count, so the field empties once its ship is added
        key(stored.ships.size) {
            AutoSuggestTextField(
                items = IxlavikContext.autoSuggest.shipTypes,
                getItemString = { it.name },
                onTextChosen = {},
                onSuggestionChosen = { type, _ -> update { copy(ships = ships + StoredCompositionShip(type.itemId, null, true)) } },
                suggestedItem = { Text(it.name) },
                textFieldProvider = object : AutoSuggestTextFieldProvider {
                    @Composable
                    override fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier) =
                        IxlavikTheme.OutlinedTextField(value, onValueChange, modifier, label = { Text("Add ship") }, singleLine = true)
                },
            )
        }
        Text("Total cost: ${costs.sum()}", style = IxlavikTheme.textStyles.mediumHeading)
        IxlavikTheme.OutlinedTextField(stored.note, { update { copy(note = it) } }, Modifier.fillMaxWidth(), label = { Text("Note") })
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            RaisedButtonWithText("Copy") { exporter.copy(composition) }
            RaisedButtonWithText("Copy Composition Only") { exporter.copy(composition, ExportCompositionOnly) }
            RaisedButtonWithText("Delete") {
                dialogs.showConfirmDialog("Delete ${stored.name}?", "Delete") { IxlavikContext.tournaments.update(tournament) { removeAt(index) } }
            }
        }
    }
}
