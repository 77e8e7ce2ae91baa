/*
 * Builds the main fit-editing window and the extra per-fit windows with Compose. MainWindowContent
 * reads the selected fit handle from the window manager, loads its fit through loadFit, and passes
 * the result to FitWindowScaffold's three panels: the saved-fits list, the editor and the stats.
 * Remembered flags decide which of the new-fit, file-picker and XML-import dialogs is composed,
 * and a file picked in the picker opens the import dialog. Keyboard shortcuts are registered from
 * composition through LocalKeyShortcutsManager. FitWindows composes one window per secondary
 * window setting, reusing the scaffold without the list, the status bar or the create and import
 * actions.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.WindowPosition
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.utils.LocalKeyShortcutsManager
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ixlavik.FitHandle
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindow
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.currentTournamentDescriptor
import ixlavik.tournaments.toggleUseCurrentTournamentRules
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.widgets.ClickableText
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ThreePanelScaffold
import ixlavik.utils.NativeReadFilePickerDialog
import ixlavik.utils.extensionFilenameFilter
import ixlavik.utils.immutableStateOf

/**
 * These shortcuts are top-level so the register functions can bind them and NoFitDisplayedScreen
 * can show them in its labels through string templates.
 */
val CreateNewFitKeyShortcut = KeyShortcut(Key.N, KeyboardModifierMatcher.Command)
/**
 * The two copy shortcuts share Key.C and differ only in the extra modifier: shift copies the plain
 * fit, alt copies it with options.
 */
val CopyFitToClipboardKeyShortcut = KeyShortcut(Key.C, KeyboardModifierMatcher().shift().cmd())
val CopyFitWithOptionsToClipboardKeyShortcut = KeyShortcut(Key.C, KeyboardModifierMatcher().alt().cmd())
val PasteFitFromClipboardKeyShortcut = KeyShortcut(Key.V, KeyboardModifierMatcher().shift().cmd())

/**
 * Neither local has a default, so reading one with no provider above it throws through error().
 * MainWindowContent provides both, while FitWindowContent provides only the snackbar host.
 */
val LocalSnackbarHost = staticCompositionLocalOf<SnackbarHostState> {
    error("Missing Snackbar")
}

val LocalFitOpener = staticCompositionLocalOf<FitOpener> {
    error("Missing FitOpener")
}

@Composable
fun MainWindowContent() {
    val windowManager = LocalIxlavikWindowManager.current

    // A null handle means nothing is selected; it flows through loadFit as a null fit and makes
    // FitEditorOrNone show NoFitDisplayedScreen.
    val fitHandle: FitHandle? = windowManager.fitHandleInMainWindow
    val fit by loadFit(fitHandle)

    val showCreateNewFitDialog: MutableState<Boolean> = remember { mutableStateOf(value = false) }
    val showImportFileSelectionDialog: MutableState<Boolean> = remember { mutableStateOf(value = false) }
    // A non-null file here is what keeps ImportFitsFromXmlDialog composed, so this holds the
    // picked file as well as acting as the dialog flag.
    val xmlFileToImportFitsFrom: MutableState<File?> = remember { mutableStateOf(value = null) }

    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val clipboardManager = LocalClipboardManager.current
    val dialogs = LocalStandardDialogs.current
    // Keyed on the window manager, so a different manager gets a new opener and every callback
    // keyed on fitOpener is rebuilt with it.
    val fitOpener = remember(windowManager) { FitOpener(windowManager) }

    val onCreateNewFit: () -> Unit = { showCreateNewFitDialog.value = true }
    val onImportFitFromClipboard: () -> Unit = remember(fitOpener, clipboardManager) {
        {
            coroutineScope.launch { fitOpener.importFromClipboard(clipboardManager) }
        }
    }
    val onImportFitsFromXmlFile: () -> Unit = { showImportFileSelectionDialog.value = true }
    // Deletion runs only after the user confirms, and it runs in a coroutine of this composition.
    // For one fit the title reads like "Delete Name (Short)?", using the ship's short name; for
    // three fits it reads "Delete 3 fits?".
    val onDeleteFits: (Collection<FitHandle>) -> Unit = remember(dialogs, coroutineScope) {
        { fits ->
            val confirmationTitle = if (fits.size == 1) {
                val fit = fits.single()
                val shipName = IxlavikContext.eveData.shipType(fit.shipTypeId).shortName()
                "Delete ${fit.name} ($shipName)?"
            } else {
                "Delete ${fits.size} fits?"
            }
            dialogs.showConfirmDialog(confirmationTitle, "Delete") {
                coroutineScope.launch {
                    deleteFits(fits)
                }
            }
        }
    }

    // Provided here so FitList, the editor and the dialogs below can reach this window's snackbar
    // host and opener without passing them as parameters.
    CompositionLocalProvider(
        LocalSnackbarHost provides snackbarHostState,
        LocalFitOpener provides fitOpener,
    ) {
        FitWindowScaffold(
            fitList = {
                FitList(
                    coroutineScope = coroutineScope,
                    onCreateNewFit = onCreateNewFit,
                    onImportFit = onImportFitFromClipboard,
                    onImportFitsFromXmlFile = onImportFitsFromXmlFile,
                    onDeleteFits = onDeleteFits,
                    selectedFitHandle = fitHandle
                )
            },
            fitEditor = {
                FitEditorOrNone(
                    fitHandle = fitHandle,
                    fit = fit,
                    onCreateNewFit = onCreateNewFit,
                    onImportFitFromClipboard = onImportFitFromClipboard,
                    onImportFitsFromXmlFile = onImportFitsFromXmlFile
                )
            },
            fitStats = {
                FitStatsOrNone(fit = fit)
            },
            statusBar = { StatusBar() },
            snackbarHostState = snackbarHostState,
        )

        // The dialog exists only while the flag is true, and its onDismiss clears the flag. The
        // creation coroutine belongs to this composition's scope, not to the dialog, so the work
        // is not tied to the dialog's lifetime.
        if (showCreateNewFitDialog.value) {
            NewFitDialog(
                onDismiss = { showCreateNewFitDialog.value = false },
                createNewFit = { fitName, ship ->
                    coroutineScope.launch {
                        fitOpener.createNewFit(fitName, ship)
                    }
                }
            )
        }
        // A cancelled picker passes null, which leaves any earlier file untouched. The picker flag
        // is cleared in both cases, so the picker never reopens on its own.
        if (showImportFileSelectionDialog.value) {
            NativeReadFilePickerDialog(
                title = "Select XML fittings file",
                filenameFilter = extensionFilenameFilter(true, "xml"),
            ) { selectedFile ->
                if (selectedFile != null) {
                    xmlFileToImportFitsFrom.value = selectedFile
                }
                showImportFileSelectionDialog.value = false
            }
        }
        // Dismissing clears the file and removes the dialog. The import reports its results
        // through the same snackbar host that the scaffold shows.
        xmlFileToImportFitsFrom.value?.let { file ->
            ImportFitsFromXmlDialog(
                file = file,
                onSubmit = { xmlFits ->
                    coroutineScope.launch {
                        importXmlFits(xmlFits, snackbarHostState)
                    }
                },
                onDismiss = { xmlFileToImportFitsFrom.value = null },
            )
        }

        // These calls run on every composition of this content, each with the current handle and
        // callbacks.
        registerCreateNewFitAction(action = onCreateNewFit)
        registerCopyFitToClipboardActions(fitHandle)
        registerPasteFitAction(action = onImportFitFromClipboard)
        registerToggleActiveTournamentAction()
    }
}

@Composable
private fun loadFit(fitHandle: FitHandle?): State<Fit?> {
    // With no handle, a constant null state is returned, and neither the error-dialog lookup nor
    // the loading effect is composed.
    if (fitHandle == null) {
        return immutableStateOf(null)
    }
    val dialogs = LocalStandardDialogs.current

    val fitOrNull: Fit? = IxlavikContext.fits.loadedEngineFitOf(fitHandle)
    // The remembered state is overwritten during composition whenever a loaded fit is already
    // available, so a cached fit shows at once without waiting for the effect. It is keyed on
    // fitHandle, so another handle starts with no fit. On failure the value becomes null, and the
    // editor then shows nothing for this handle.
    val fit: MutableState<Fit?> = remember(fitHandle) { mutableStateOf<Fit?>(null) }.apply {
        if (fitOrNull != null)
            value = fitOrNull
    }
    // Keyed on the handle, so a new handle restarts loading and the old load is cancelled. Nothing
    // is fetched when the fit was already loaded at the first composition for this handle.
    LaunchedEffect(fitHandle) {
        if (fitOrNull == null) {
            runCatching {
                IxlavikContext.fits.engineFitOf(fitHandle)
            }.onFailure { error ->
                if (error is CancellationException) {
                    throw error
                }
                dialogs.showErrorDialog("Error loading fit ${fitHandle.name}\n:${error.message}")
                error.printStackTrace()
            }.also { fit.value = it.getOrNull() }
        }
    }
    return fit
}

@Composable
private fun FitEditorOrNone(
    fitHandle: FitHandle?,
    fit: Fit?,
    onCreateNewFit: (() -> Unit)?,
    onImportFitFromClipboard: (() -> Unit)?,
    onImportFitsFromXmlFile: (() -> Unit)?,
) {
    // There are three outcomes: no handle shows the empty screen; a handle with no fit yet (still
    // loading, or failed) composes nothing; a handle with a fit composes the editor.
    val fillMaxSizeModifier = Modifier.fillMaxSize()
    if (fitHandle == null) {
        NoFitDisplayedScreen(
            modifier = fillMaxSizeModifier,
            onCreateNewFit = onCreateNewFit,
            onImportFitFromClipboard = onImportFitFromClipboard,
            onImportFitsFromXmlFile = onImportFitsFromXmlFile,
        )
    } else if (fit != null) {
        // The saved editor state is remembered per Fit instance, so it is looked up again whenever
        // loadFit yields a different fit object.
        val fitEditorStateForFit = remember(fit) { IxlavikContext.fitEditorSavedFitStateFor(fit) }
        FitEditor(fit, fitHandle, fillMaxSizeModifier, fitEditorStateForFit)
    }
}

@Composable
private fun FitStatsOrNone(
    fit: Fit?,
) {
    // The placeholder and the stats share this fixed width and full height, so the right panel
    // keeps the same size whether a fit is selected or not.
    val modifier = Modifier.width(IxlavikTheme.sizes.fitStatsPanelWidth).fillMaxHeight()
    if (fit == null) {
        NoFitSelected(modifier)
    } else {
        FitStats(fit, modifier)
    }
}

@Composable
private fun NoFitSelected(modifier: Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Text("No fit selected", Modifier.padding(IxlavikTheme.spacing.large))
    }
}

@Composable
fun FitWindowScaffold(
    fitList: (@Composable () -> Unit)?,
    fitEditor: @Composable () -> Unit,
    fitStats: @Composable () -> Unit,
    statusBar: (@Composable () -> Unit)?,
    snackbarHostState: SnackbarHostState,
) {
    // A null fitList or statusBar becomes a null panel, so ThreePanelScaffold leaves that area
    // out. This is how secondary windows drop the list and the status bar.
    ThreePanelScaffold(
        leftPanel = if (fitList != null) {
            {
                TitledPanel(
                    title = "Saved Fits",
                    modifier = Modifier.width(IxlavikTheme.sizes.savedFitsPanelWidth),
                    content = fitList,
                )
            }
        } else {
            null
        },
        content = { fitEditor() },
        rightPanel = { fitStats() },
        statusBar = if (statusBar != null) {
            { statusBar() }
        } else {
            null
        },
        snackbarHostState = snackbarHostState,
    )
}

@Composable
private fun registerCreateNewFitAction(
    action: () -> Unit,
) {
    LocalKeyShortcutsManager.current.register(CreateNewFitKeyShortcut, action)
}

@Composable
private fun registerCopyFitToClipboardActions(
    fitHandle: FitHandle?,
) {
    // rememberUpdatedState lets the remembered lambdas always read the newest handle without being
    // rebuilt. When the handle is null, both copy shortcuts do nothing.
    val fitCopier = rememberFitCopier()
    val fitHandleState = rememberUpdatedState(fitHandle)

    val shortcutsManager = LocalKeyShortcutsManager.current

    shortcutsManager.register(CopyFitToClipboardKeyShortcut, remember(fitHandleState, fitCopier) {
        { fitHandleState.value?.let { fitCopier.copy(it) } }
    })
    shortcutsManager.register(CopyFitWithOptionsToClipboardKeyShortcut, remember(fitHandleState, fitCopier) {
        { fitHandleState.value?.let { fitCopier.copyWithOptions(it) } }
    })
}

@Composable
private fun registerPasteFitAction(
    action: () -> Unit,
) {
    LocalKeyShortcutsManager.current.register(PasteFitFromClipboardKeyShortcut, action)
}

@Composable
private fun registerToggleActiveTournamentAction() {
    // The tournament toggle is registered only while a current tournament descriptor exists;
    // otherwise its shortcut is left unbound here.
    if (currentTournamentDescriptor == null) {
        return
    }
    LocalKeyShortcutsManager.current.register(ToggleUseTournamentRulesKeyShortcut, remember {
        { toggleUseCurrentTournamentRules() }
    })
}

@Composable
fun TitledPanel(
    title: String,
    titleTestTag: String? = null,
    modifier: Modifier = Modifier,
    actionsButton: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The String overload wraps the title in Text and adds the test tag only when one is given.
    TitledPanel(
        title = {
            Text(title, modifier = if (titleTestTag != null) Modifier.testTag(titleTestTag) else Modifier)
        },
        modifier = modifier,
        actionsButton = actionsButton,
        content = content,
    )
}

@Composable
fun TitledPanel(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    actionsButton: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The header row's minimum height is the menu icon's default height plus the actions-button
    // icon padding on both sides. For example, a 24dp icon with 4dp padding gives 32dp, so headers
    // line up whether or not an actions button is present.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = IxlavikTheme.spacing.verticalEdgeMargin)
                .padding(start = IxlavikTheme.spacing.horizontalEdgeMargin)
                .heightIn(min = Icons.MenuImageVector.defaultHeight + 2*IxlavikTheme.spacing.actionsButtonIconPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The title box takes all the width left over through weight(1f), pushing the actions
            // button to the end. The title inherits largeHeading through LocalTextStyle unless it
            // sets its own style.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                CompositionLocalProvider(LocalTextStyle provides IxlavikTheme.textStyles.largeHeading) {
                    title()
                }
            }
            Spacer(Modifier.width(IxlavikTheme.spacing.horizontalEdgeMargin))
            actionsButton?.invoke()
        }
        content()
    }
}

@Composable
fun FitWindows() {
    val windowManager = LocalIxlavikWindowManager.current
    // key(windowSettings) ties each window's composition to its settings object, so when one
    // window closes, the others keep their state even though their indices shift.
    windowManager.openSecondaryFitWindowSettings.forEachIndexed { index, windowSettings ->
        key(windowSettings) {
            FitWindow(windowSettings, index)
        }
    }
}

/**
 * Uses the ship's full name, unlike the delete dialog, which uses the short name.
 */
private fun title(fitHandle: FitHandle): String {
    val shipType = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
    return "${fitHandle.name} (${shipType.name})"
}

@Composable
private fun FitWindow(windowSettings: IxlavikSettings.FitWindowSettings, index: Int) {
    val fitHandle = windowSettings.requireFitHandle()

    val windowManager = LocalIxlavikWindowManager.current

    // Position and size are passed as functions rather than values. The position is keyed on the
    // index, so it is recomputed when the window's index changes.
    val windowPosition = remember(windowManager, index) {
        {
            defaultFitWindowPosition(windowManager, index)
        }
    }
    val windowSize = remember {
        {
            IxlavikTheme.sizes.fitWindowDefaultSize
        }
    }
    val windowState = rememberWindowStateAndUpdateSettings(
        settings = windowSettings,
        defaultPosition = windowPosition,
        defaultSize = windowSize,
    )

    val title = title(fitHandle)
    IxlavikWindow(
        onCloseRequest = {
            windowManager.closeSecondaryFitWindow(fitHandle)
        },
        state = windowState,
        title = title,
    ) {
        FitWindowContent(fitHandle)
        // Runs after the window is shown and replaces the title set above. It appends at most
        // three short names from fitsByThisName. For example, five entries give "Name (Ship) [a,
        // b, c]", and an empty list keeps the plain title.
        LaunchedEffect(windowManager, fitHandle, window) {
            val fitsByName = windowManager.fitsByThisName(window)
            val updatedTitle = if (fitsByName.isEmpty()) {
                title(fitHandle)
            } else {
                "${title(fitHandle)} [${fitsByName.subList(0, fitsByName.size.coerceAtMost(3)).map { it.shortName }.joinToString(", ")}]"
            }
            window.title = updatedTitle
        }
    }
}

// Cascades each secondary window diagonally from the main window's position
private fun defaultFitWindowPosition(windowManager: IxlavikWindowManager, index: Int): WindowPosition {
    // Worked example: with the main window at (100dp, 100dp), index 0 opens at (140dp, 140dp) and
    // index 2 at (220dp, 220dp).
    val mainWindowPosition = windowManager.mainWindowState.position
    return WindowPosition(
        x = mainWindowPosition.x + (index + 1) * 40.dp,
        y = mainWindowPosition.y + (index + 1) * 40.dp,
    )
}

@Composable
private fun FitWindowContent(fitHandle: FitHandle) {
    // Each secondary window gets its own snackbar host and loads its own fit. It passes no create
    // or import callbacks, so its editor area never offers those actions.
    val fit by loadFit(fitHandle)

    val snackbarHostState = remember { SnackbarHostState() }
    CompositionLocalProvider(LocalSnackbarHost provides snackbarHostState) {
        FitWindowScaffold(
            fitList = null,
            fitEditor = {
                FitEditorOrNone(
                    fitHandle = fitHandle,
                    fit = fit,
                    onCreateNewFit = null,
                    onImportFitFromClipboard = null,
                    onImportFitsFromXmlFile = null
                )
            },
            fitStats = { FitStatsOrNone(fit) },
            statusBar = null,
            snackbarHostState = snackbarHostState,
        )
        // Only the copy and tournament shortcuts are registered here; the new-fit and paste
        // shortcuts are bound only in the main window.
        registerCopyFitToClipboardActions(fitHandle)
        registerToggleActiveTournamentAction()
    }
}

@Composable
private fun NoFitDisplayedScreen(
    modifier: Modifier,
    onCreateNewFit: (() -> Unit)?,
    onImportFitFromClipboard: (() -> Unit)?,
    onImportFitsFromXmlFile: (() -> Unit)?,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "No fit selected",
                modifier = Modifier.padding(IxlavikTheme.spacing.large),
                style = IxlavikTheme.textStyles.largeHeading,
            )
            Spacer(Modifier.height(IxlavikTheme.spacing.small))
            // Each action link appears only when its callback is non-null, and its label shows the
            // shortcut through KeyShortcut's string form. The settings link is always shown.
            onCreateNewFit?.let {
                ClickableText("Create new fit (${CreateNewFitKeyShortcut})", action = it)
            }
            onImportFitFromClipboard?.let {
                ClickableText("Paste fit from clipboard (${PasteFitFromClipboardKeyShortcut})", action = it)
            }
            onImportFitsFromXmlFile?.let {
                ClickableText("Import fits from XML file", action = it)
            }
            val windowManager = LocalIxlavikWindowManager.current
            ClickableText("Open settings") {
                windowManager.showSettingsWindow()
            }
        }
    }
}
