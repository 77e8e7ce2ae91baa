/*
 * Shows a fit as editable rows grouped by section, with the fit's warnings below, and turns keys
 * and clicks into edit actions. Each composition rebuilds the rows from the fit. The selected
 * index and the undo queue live in FitEditorSavedState, so they outlast the composable. The open
 * choosing field is composition state and is dropped when the fit changes. Every edit goes through
 * perform, which appends the row's action to the undo queue, and the fit is analysed again
 * whenever its items change. ChooseField and its text field provider give the searchable field
 * that picks a row's item or charge.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.*
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onMousePress
import compose.input.KeyboardModifierMatcher.Companion.Command
import compose.utils.LocalKeyShortcutsManager
import compose.widgets.*
import eve.data.*
import ixlavik.*
import ixlavik.fitting.*
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.*
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.utils.UndoRedoQueue
import kotlinx.coroutines.runBlocking

/** The editor's state for a fit while the program runs: the selected row and the undo/redo history. */
class FitEditorSavedState : FitEditorUndoRedoContext, FitEditorSelectionModel {
    var selectedIndex: Int? by mutableStateOf(null)
    /**
     * The state is its own selection model, so the undo queue built on it can select rows.
     */
    override val selectionModel get() = this
    override fun selectIndex(index: Int) {
        selectedIndex = index
    }

    /**
     * The queue reads the selection through this lambda, so it gets the index at the time it asks,
     * not the one at construction.
     */
    internal val undoRedoQueue = FitEditorUndoRedoQueueImpl({ selectedIndex }, UndoRedoQueue(this))
}

/**
 * Edits [fit]: Up/Down select, Enter or typing chooses the item (Shift+Enter the charge), Delete removes, Space
 * cycles the state, +/- resize drones, Left/Right (Shift: the charge) step the carousel; Ctrl+Z undoes, Shift+Ctrl+Z redoes.
 */
@Composable
fun FitEditor(fit: Fit, fitHandle: FitHandle, modifier: Modifier, state: FitEditorSavedState) {
    val rules = IxlavikContext.tournaments.activeRules
    val dialogs = LocalStandardDialogs.current
    val queue = state.undoRedoQueue
    val rows = fit.editorRows()
    // An index past the current rows counts as no selection: for example, index 7 after a removal
    // leaves 6 rows.
    val selected = state.selectedIndex?.takeIf { it in rows.indices }
    val item = selected?.let { rows[it].item(fit) }
    // The row chosen for, whether for its charge, and the text typed to start
    var choosing by remember(fit) { mutableStateOf<Triple<Int, Boolean, String>?>(null) }
    val focus = remember { FocusRequester() }
    // Null for item kinds without a carousel; the charge carousel exists only when the selected
    // item is a module.
    val carousel = item?.let { rememberCarousel(it, fit, rules) }
    val chargeCarousel = (item as? Module)?.let { rememberChargeCarousel(it.type, rules) }
    val analysis = remember(fit) { mutableStateOf<FitAnalysis>(FitAnalysis.Pending) }
    // Edits replace the items they change, so the items tell when the fit changed
    LaunchedEffect(fit, rules, fit.skillSet, rows.map { it.item(fit) }) { AnalyzeFitCoroutine(analysis, fit, rules)(this) }
    // Focuses the editor whenever a new fit is shown, so keys reach it without a click.
    LaunchedEffect(fit) { focus.requestFocus() }

    // An exception from the action becomes an error dialog instead of escaping into the key or
    // click handler; a null action does nothing.
    fun perform(action: EditAction?) = try {
        action?.let { queue.performAndAppend(it) }
    } catch (e: Exception) {
        dialogs.showErrorDialog("Editing ${fitHandle.name} failed: ${e.message}")
    }
    // Closing the choosing field removes the focused text field, so focus is asked back for the
    // editor.
    fun select(index: Int) {
        state.selectIndex(index)
        choosing = null
        focus.requestFocus()
    }
    LocalKeyShortcutsManager.current.run {
        // Undo and redo suspend, so the shortcut blocks until they finish.
        register(KeyShortcut(Key.Z, Command)) { runBlocking { queue.delegate.undo() } }
        register(KeyShortcut(Key.Z, Command.shift())) { runBlocking { queue.delegate.redo() } }
    }

    val keys = Modifier.onKeyEvent { e ->
        val key = e.key
        val char = e.utf16CodePoint.toChar()
        // Every key but Right counts as a backward step; a branch below passes on the keys other
        // than Left.
        val step = if (key == Key.DirectionRight) 1 else -1
        val row = selected?.let { rows[it] }
        // Only key presses act; releases go on unconsumed.
        if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
        // While choosing, the field takes the keys; Escape gives them back
        if (choosing != null) return@onKeyEvent (key == Key.Escape).also { if (it) select(selected ?: 0) }
        when {
            key == Key.DirectionUp || key == Key.DirectionDown ->
                state.selectIndex(((selected ?: -1) + if (key == Key.DirectionDown) 1 else -1).coerceIn(0, rows.lastIndex))
            // All keys below need a selected row.
            row == null -> return@onKeyEvent false
            // The charge is chosen only with Shift and when the module has charges to step
            // through. Enter also works on an empty row, to fill it.
            key == Key.Enter || key == Key.NumPadEnter -> choosing = Triple(selected, e.isShiftPressed && chargeCarousel?.items?.isNotEmpty() == true, "")
            // The typed character becomes the field's starting text; with Ctrl or Meta held, the
            // key is left for shortcuts.
            char.isLetterOrDigit() && !e.isCtrlPressed && !e.isMetaPressed -> choosing = Triple(selected, false, "$char")
            // The keys below act on an existing item, so on an empty row they go unhandled.
            item == null -> return@onKeyEvent false
            key == Key.Delete || key == Key.Backspace -> perform(row.remove(fit))
            key == Key.Spacebar -> perform(row.toggle(fit))
            // '=' is the unshifted key of '+'. For items other than drone groups these keys are
            // consumed but do nothing.
            char in "+=-" || key == Key.NumPadAdd || key == Key.NumPadSubtract -> if (item is DroneGroup)
                perform((row as ListRow).resize(fit, if (char == '-' || key == Key.NumPadSubtract) -1 else 1))
            // Because step is -1 for every key but Right, this passes on every remaining key
            // except Left.
            step == -1 && key != Key.DirectionLeft -> return@onKeyEvent false
            // From no loaded charge, the charge carousel goes to the first or last charge. A step
            // that lands on the same charge calls no perform, so nothing is appended to the queue.
            e.isShiftPressed -> (item as? Module)?.loadedCharge?.type.let { charge ->
                chargeCarousel?.next(charge, step)?.takeIf { it != charge }?.let { perform((row as SlotRow).load(fit, it)) }
            }
            else -> carousel?.next(item.type, step)?.takeIf { it != item.type }?.let { perform(row.choose(fit, it)) }
        }
        // Every branch that doesn't return early consumes the event.
        true
    }

    // Keys that a choosing field leaves unconsumed reach this handler too, which is why it passes
    // them on while choosing.
    Column(modifier.then(keys).focusRequester(focus).focusable().padding(IxlavikTheme.spacing.small).testTag("FitEditor")) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            rows.forEachIndexed { i, row ->
                if (row.section != rows.getOrNull(i - 1)?.section) Text(row.section, style = IxlavikTheme.textStyles.mediumHeading)
                val rowItem = row.item(fit)
                val rowChoosing = choosing?.takeIf { it.first == i }
                // Selecting first closes any open field and refocuses the editor before the edit
                // runs.
                fun act(action: EditAction?) = select(i).also { perform(action) }
                Row(
                    Modifier.fillMaxWidth().background(if (i == selected) IxlavikTheme.colors.base().selectedBackground else Color.Transparent)
                        // Not clickable: that would also take the Space typed into the row's field as a click
                        .onMousePress { select(i) }.padding(IxlavikTheme.spacing.small, IxlavikTheme.spacing.xxsmall),
                    Arrangement.spacedBy(6.dp),
                    Alignment.CenterVertically,
                ) {
                    // Clicking a state icon acts on its own row and selects it, whichever row was
                    // selected before.
                    val toggle = Modifier.clickable { act(row.toggle(fit)) }
                    when (rowItem) {
                        is Module -> Icons.ModuleState(rowItem.state, toggle)
                        is DroneGroup -> Icons.DroneGroupState(rowItem.active, toggle)
                        is Implant -> Icons.ItemEnabledState(rowItem.enabled, toggle)
                        is Booster -> Icons.ItemEnabledState(rowItem.enabled, toggle)
                        else -> Spacer(Modifier.size(IxlavikTheme.sizes.itemStateIcon))
                    }
                    rowItem?.let { Icons.EveItemType(it.type, Modifier.size(IxlavikTheme.sizes.itemIcon)) }
                    // The item field takes the place of the name; the charge field below leaves
                    // the name shown.
                    if (rowChoosing?.second == false) ChooseField(row.choices(fit), rowChoosing.third) { act(row.choose(fit, it)) }
                    else Text(rowItem?.let { if (it is DroneGroup) "${it.size}x ${it.type.name}" else it.type.name } ?: "Empty")
                    // The charge flag is only set when chargeCarousel had items. Modules that can
                    // load no charge show no charge text.
                    if (rowChoosing?.second == true) ChooseField(chargeCarousel!!.items, "") { act((row as SlotRow).load(fit, it)) }
                    else if (rowItem is Module && chargeGrouping(rowItem.type).isNotEmpty()) Text(rowItem.loadedCharge?.type?.name ?: "No charge", color = Color.Gray)
                    Spacer(Modifier.weight(1f))
                    // Only the first effect fits in the row; the tooltip lists them all, one per
                    // line.
                    val effects = rowItem?.let { effectsOf(fit, it) }.orEmpty()
                    if (effects.isNotEmpty()) Text(effects[0], Modifier.tooltip(effects.joinToString("\n")), style = IxlavikTheme.textStyles.small)
                }
            }
        }
        (analysis.value as? FitAnalysis.Result)?.warnings?.let { warnings ->
            for (text in warnings.ifEmpty { listOf("No warnings") }) Row(verticalAlignment = Alignment.CenterVertically) {
                // With no warnings, a single row says so with the Ok icon; nothing shows while the
                // analysis is pending.
                if (warnings.isEmpty()) Icons.Ok() else Icons.Warning()
                Text(text)
            }
        }
    }
}

/** A field suggesting [items] for the text typed, which starts as [text]. */
@Composable
private fun <T : EveItemType> ChooseField(items: List<T>, text: String, onChosen: (T) -> Unit) {
    val focus = remember { FocusRequester() }
    // Choosing happens only through a suggestion; text confirmed without one is ignored.
    AutoSuggestTextField(
        autoSuggestOf { items }, { it.name }, {}, { item, _ -> onChosen(item) },
        modifier = Modifier.focusRequester(focus).width(280.dp).border(1.dp, Color.Gray).padding(2.dp),
        suggestedItem = { Text(it.name) },
        textFieldProvider = ChooseFieldProvider,
        initialText = text,
    )
    // The field takes focus once, when it first appears, so typing continues in it after Enter or
    // the first letter.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

private object ChooseFieldProvider : AutoSuggestTextFieldProvider {
    // The cursor starts at the end, after the text typed to open the field; the field keeps its own
    // value, so keys typed before the next recomposition aren't lost
    @Composable
    override fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier) {
        var field by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
        // When the value passed in differs from the field's text, the field is reset to it with
        // the cursor at the end; while they match, the field's own selection is kept.
        if (field.text != value) field = TextFieldValue(value, TextRange(value.length))
        BasicTextField(field, { field = it; onValueChange(it.text) }, modifier, singleLine = true)
    }
}

/**
 * Picks the carousel by the item's type; other item kinds get none, so Left and Right change
 * nothing for them.
 */
@Composable
private fun rememberCarousel(item: FitItem, fit: Fit, rules: TournamentRules?): Carousel<EveItemType>? = when (val type = item.type) {
    is ModuleType -> rememberModuleCarousel(type, fit.ship.type, rules)
    is DroneType -> Carousel(rememberCarouselDroneTypes(type, fit, rules))
    is ImplantType -> rememberImplantCarousel(type, rules)
    is BoosterType -> rememberBoosterCarousel(type, rules)
    is EnvironmentType -> rememberEnvironmentCarousel(type, rules)
    is TacticalModeType -> rememberTacticalModeCarousel(fit.ship.type)
    is SubsystemType -> rememberSubsystemCarousel(fit.ship.type, type.kind)
    else -> null
}
