/*
 * Builds the main window's fit list and status bar. FitList keeps a FitListState of the shown
 * handles, filtered again whenever the search text or any fit name changes. Its selection is the
 * range between an anchor and a lead. Mouse presses, arrow keys, F2, Delete, Enter and a context
 * menu act on that state. FitNameEditor edits a name and reports either onRename or onCancel.
 * deleteFits closes a fit's windows before deleting the fit, and StatusBar opens the tool windows
 * and shows the active tournament's name.
 */
package ixlavik.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.*
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import compose.input.*
import compose.input.KeyShortcut
import eve.data.*
import ixlavik.*
import ixlavik.ui.widgets.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * StatusBar's tooltip prints this shortcut through its string form.
 */
val ToggleUseTournamentRulesKeyShortcut = KeyShortcut(Key.T, KeyboardModifierMatcher.Command)

/** The shown fits, the selection (from [anchor] to [lead]) and the fit being renamed. */
class FitListState {
    var fitHandles: List<FitHandle> by mutableStateOf(emptyList())
    var fitHandleBeingRenamed: FitHandle? by mutableStateOf(null)
    var anchor: FitHandle? by mutableStateOf(null)
    var lead: FitHandle? by mutableStateOf(null)

    // anchor and lead are turned into indexes and sorted, which gives an inclusive range. If
    // either one is not shown, its index is -1, the smaller index is negative and the selection is
    // empty. Example: anchor at row 4 and lead at row 1 select rows 1 to 4.
    val selection: List<FitHandle>
        get() = listOf(fitHandles.indexOf(anchor), fitHandles.indexOf(lead)).sorted()
            .let { (from, to) -> if (from < 0) emptyList() else fitHandles.subList(from, to + 1) }

    // Without extend, or when the anchor is no longer shown, the anchor moves with the lead, which
    // selects one row.
    fun select(handle: FitHandle, extend: Boolean = false) {
        lead = handle
        if (!extend || anchor !in fitHandles) anchor = handle
    }
}

@Composable
fun FitList(
    coroutineScope: CoroutineScope,
    onCreateNewFit: () -> Unit,
    onImportFit: () -> Unit,
    onImportFitsFromXmlFile: () -> Unit,
    onDeleteFits: (Collection<FitHandle>) -> Unit,
    selectedFitHandle: FitHandle?,
) {
    // Writes this window's dialogs and snackbar into the opener from the composition local on
    // every composition, before any import runs through it.
    val opener = LocalFitOpener.current.apply {
        dialogs = LocalStandardDialogs.current
        snackbar = LocalSnackbarHost.current
    }
    val copier = rememberFitCopier()
    val state = remember { FitListState() }
    // Passed to startRenamingDuplicate as a State holder, not as the object itself.
    val currentState = rememberUpdatedState(state)
    val searchText = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Runs while the list is composed. snapshotFlow emits when the search text or the list of fit
    // names changes, which covers renames, additions and deletions.
    LaunchedEffect(Unit) {
        snapshotFlow { searchText.value to IxlavikContext.fits.handles.map { it.name } }
            .collect { state.fitHandles = queryFilteredFits(searchText) }
    }

    // A blank name leaves the fit unchanged but still ends the edit. Focus goes back to the list
    // so its keys keep working.
    fun rename(handle: FitHandle, name: String) {
        if (name.isNotBlank()) IxlavikContext.fits.rename(handle, name.trim())
        state.fitHandleBeingRenamed = null
        focus.requestFocus()
    }

    // onKey and the menu use the handles from this composition.
    val handles = state.fitHandles

    fun onKey(event: KeyEvent): Boolean {
        // A lead hidden by the filter counts as no lead.
        val lead = state.lead?.takeIf { it in handles }
        val step = mapOf(Key.DirectionUp to -1, Key.DirectionDown to 1)[event.key]
        when {
            // Key releases are left to other handlers, and so is every key while a name is being
            // edited.
            event.type != KeyEventType.KeyDown || state.fitHandleBeingRenamed != null -> return false
            // With no lead, indexOf gives -1, so Down selects the first row and Up finds nothing.
            // Shift extends the selection from the anchor. Arrow keys are consumed even when no
            // row changes.
            step != null -> handles.getOrNull(handles.indexOf(lead) + step)?.let { state.select(it, event.isShiftPressed) }
            lead == null -> return false
            event.key == Key.F2 -> state.fitHandleBeingRenamed = lead
            event.key == Key.Delete -> onDeleteFits(state.selection)
            // Any other key except Enter is not handled. Enter with Command opens a new window;
            // plain Enter brings forward a window that already shows the fit.
            event.key != Key.Enter -> return false
            KeyboardModifierMatcher.Command.matches(event) -> opener.openFitInSecondaryWindow(lead)
            else -> opener.openFitPreferCurrentWindow(lead)
        }
        return true
    }

    fun menu(handle: FitHandle) = listOf(
        ContextMenuItem("Open") { opener.openFitPreferCurrentWindow(handle) },
        ContextMenuItem("Open in New Window") { opener.openFitInSecondaryWindow(handle) },
        ContextMenuItem("Rename") { state.fitHandleBeingRenamed = handle },
        ContextMenuItem("Duplicate") {
            // The copy is selected at once, and its renaming is started in a coroutine.
            val copy = IxlavikContext.fits.duplicate(handle)
            state.select(copy)
            coroutineScope.launch { startRenamingDuplicate(copy, currentState) }
        },
        ContextMenuItem("Copy") { copier.copy(handle) },
        ContextMenuItem("Delete") { onDeleteFits(state.selection.takeIf { handle in it } ?: listOf(handle)) },
    )

    Column(Modifier.padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin)) {
        SearchField(searchText.value, { searchText.value = it }, "Search", Modifier.fillMaxWidth())
        // The list must be focusable to get key events; presses and the end of a rename send focus
        // here.
        LazyColumn(Modifier.weight(1f).onKeyEvent(::onKey).focusRequester(focus).focusable()) {
            // Rows are keyed by fit id, so a row keeps its state when the filter or the order
            // changes.
            items(handles.size, key = { handles[it].fitId }) { index ->
                val handle = handles[index]
                ContextMenuArea({ menu(handle) }) {
                    // A press selects the row and takes focus. The handler with the Shift matcher
                    // extends the selection from the anchor.
                    Box(
                        (if (handle in state.selection) Modifier.background(Color.LightGray) else Modifier)
                            .onMousePress { state.select(handle); focus.requestFocus() }
                            .onMousePress(keyboardModifier = KeyboardModifierMatcher().shift()) { state.select(handle, true) }
                    ) {
                        FitListEntry(index, handles, state, ::rename, selectedFitHandle, opener, focus)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
            ClickableText("New", action = onCreateNewFit)
            ClickableText("Paste", action = onImportFit)
            ClickableText("Import XML", action = onImportFitsFromXmlFile)
        }
    }
}

@Composable
private fun FitRow(shipType: ShipType, modifier: Modifier, content: @Composable () -> Unit) =
    Row(modifier.padding(IxlavikTheme.spacing.xsmall), Arrangement.spacedBy(IxlavikTheme.spacing.small), Alignment.CenterVertically) {
        Icons.EveItemType(shipType, Modifier.size(32.dp))
        content()
    }

/** [isSelected]: the fit is shown in the main window. */
@Composable
fun FitListItem(name: String, shipType: ShipType, isSelected: Boolean, modifier: Modifier) =
    FitRow(shipType, if (isSelected) modifier.background(IxlavikTheme.colors.base().selectedBackground) else modifier) {
        Column {
            Text(name)
            Text(shipType.name, style = IxlavikTheme.textStyles.small)
        }
    }

/** Enter renames; Escape, or leaving the field, cancels. */
@Composable
fun FitNameEditor(name: String, shipType: ShipType, modifier: Modifier, onRename: (String) -> Unit, onCancel: () -> Unit) {
    // Starts with the whole name selected, so typing replaces it.
    var value by remember { mutableStateOf(TextFieldValue(name, TextRange(0, name.length))) }
    // Leaving the field cancels only after it has had focus once, so the first composition, before
    // focus arrives, does not cancel.
    var hadFocus by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    FitRow(shipType, modifier) {
        // Enter and Escape are caught in the preview pass, before the field handles them. The raw
        // text is passed to onRename, which decides what a blank name does.
        TextField(
            value, { value = it },
            Modifier.focusRequester(focus)
                .onFocusChanged { if (hadFocus && !it.isFocused) onCancel(); hadFocus = it.isFocused }
                .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) { onRename(value.text) }
                .onKeyShortcut(KeyShortcut(Key.Escape), onPreview = true, handle = onCancel),
            singleLine = true,
        )
    }
    // Focus is requested after the first composition, once the requester is attached.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

suspend fun deleteFits(fits: Collection<FitHandle>) {
    // Closes every window showing any of the fits, then deletes the fits from the store.
    IxlavikWindowManager.current.closeFitWindows(fits)
    IxlavikContext.fits.delete(fits)
}

@Composable
fun StatusBar() {
    val windows = LocalIxlavikWindowManager.current

    @Composable
    fun WindowButton(text: String, onClick: () -> Unit, icon: @Composable () -> Unit) =
        TextButton(onClick, Modifier.tooltip("Open the $text window")) {
            icon()
            Text(" $text")
        }

    Row(verticalAlignment = Alignment.CenterVertically) {
        WindowButton("Settings", windows::showSettingsWindow) { Icons.Settings() }
        WindowButton("Market", windows::showMarketTreeWindow) { Icons.Market() }
        WindowButton("Graphs", windows::showGraphsWindow) { Icons.Graphs() }
        WindowButton("Tournaments", windows::showTournamentWindow) { Icons.Tournaments(Modifier) }
        Spacer(Modifier.weight(1f))
        // Shown only while a tournament is active. The tooltip names the shortcut that turns its
        // rules on or off.
        IxlavikContext.tournaments.activeTournamentDescriptor?.let {
            Text("${it.name} rules ", Modifier.tooltip("$ToggleUseTournamentRulesKeyShortcut turns them on or off"))
        }
    }
}
