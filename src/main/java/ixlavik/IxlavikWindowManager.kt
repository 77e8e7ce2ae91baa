/*
 * Tracks which of the program's windows are open and links their Compose window states to the
 * platform windows. The market, graphs, tournament and settings windows each hold a
 * SimpleSavedWindowState in Compose state, and an Open state carries the WindowSettings that the
 * window reads and writes its place and size to. Secondary fit windows are the list in
 * settings.secondaryFitWindows, so which fits have windows is saved with the settings.
 * IxlavikWindow registers each platform window under its WindowState while it is shown.
 * rememberWindowStateAndUpdateSettings stores that WindowState in the settings, which is how
 * lookups get from a fit id to its ComposeWindow.
 */
package ixlavik

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import androidx.compose.runtime.*
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.*
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import ixlavik.IxlavikSettings.FitWindowSettings
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.StandardDialogsHost

/** The saved state of a window that is either closed or open with its settings. */
sealed interface SimpleSavedWindowState {
    data object Closed : SimpleSavedWindowState

    /**
     * SimpleSavedWindow fills window once the window is composed; show uses it to bring an already
     * open window to the front.
     */
    class Open(val windowSettings: WindowSettings) : SimpleSavedWindowState {
        /** The platform window, once it is shown. */
        var window: ComposeWindow? = null
    }
}

/**
 * Reading this outside a CompositionLocalProvider that supplies a manager throws, as main supplies
 * one around all windows.
 */
val LocalIxlavikWindowManager = staticCompositionLocalOf<IxlavikWindowManager> { error("Missing IxlavikWindowManager") }

/** Opens and closes the program's windows and remembers which are open. */
class IxlavikWindowManager(private val settings: IxlavikSettings) {
    var fitHandleInMainWindow: FitHandle? by mutableStateOf(null)
    /**
     * Assigned by main during composition, before the main window reads it.
     */
    lateinit var mainWindowState: WindowState
    /**
     * Filled and emptied by registerWindow as windows are shown and disposed.
     */
    private val windows = mutableMapOf<WindowState, ComposeWindow>()

    val openSecondaryFitWindowSettings: List<FitWindowSettings> get() = settings.secondaryFitWindows.value

    /**
     * Only the market window's open flag is saved, so it alone can start open; the other three
     * always start closed.
     */
    var marketTreeWindowState: SimpleSavedWindowState by mutableStateOf(savedWindowState(settings.marketWindowOpen.value, settings.marketWindow))
        private set
    var graphsWindowState: SimpleSavedWindowState by mutableStateOf(SimpleSavedWindowState.Closed)
        private set
    var tournamentWindowState: SimpleSavedWindowState by mutableStateOf(SimpleSavedWindowState.Closed)
        private set
    var settingsWindowState: SimpleSavedWindowState by mutableStateOf(SimpleSavedWindowState.Closed)
        private set

    private fun savedWindowState(open: Boolean, windowSettings: WindowSettings) =
        if (open) SimpleSavedWindowState.Open(windowSettings) else SimpleSavedWindowState.Closed

    /** Brings an open window to the front, or opens it. */
    private fun show(state: SimpleSavedWindowState, windowSettings: WindowSettings): SimpleSavedWindowState {
        (state as? SimpleSavedWindowState.Open)?.window?.toFront()
        // An Open state is returned as the same instance, so the shown window keeps its place; a
        // Closed state becomes a new Open on the given settings.
        return state as? SimpleSavedWindowState.Open ?: SimpleSavedWindowState.Open(windowSettings)
    }

    fun showMarketTreeWindow() {
        marketTreeWindowState = show(marketTreeWindowState, settings.marketWindow)
        // Saved so the next run reopens the market window.
        settings.marketWindowOpen.value = true
    }

    fun closeMarketTreeWindow() {
        marketTreeWindowState = SimpleSavedWindowState.Closed
        settings.marketWindowOpen.value = false
    }

    fun showGraphsWindow() { graphsWindowState = show(graphsWindowState, settings.graphsWindow) }

    fun closeGraphsWindow() { graphsWindowState = SimpleSavedWindowState.Closed }

    fun showTournamentWindow() { tournamentWindowState = show(tournamentWindowState, settings.tournamentWindow) }

    fun closeTournamentWindow() { tournamentWindowState = SimpleSavedWindowState.Closed }

    fun showSettingsWindow() { settingsWindowState = show(settingsWindowState, settings.settingsWindow) }

    fun closeSettingsWindow() { settingsWindowState = SimpleSavedWindowState.Closed }

    fun openFitInMainWindow(fitHandle: FitHandle) { fitHandleInMainWindow = fitHandle }

    fun secondaryWindowOf(fitHandle: FitHandle): ComposeWindow? =
        openSecondaryFitWindowSettings.firstOrNull { it.fitId == fitHandle.fitId }?.windowState?.let { windows[it] }

    fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        // An already shown window is only brought to the front.
        secondaryWindowOf(fitHandle)?.let { it.toFront(); return }
        // A listed but not yet registered window is not added twice, so one fit never gets two
        // entries.
        if (openSecondaryFitWindowSettings.none { it.fitId == fitHandle.fitId })
            // += builds a new list, and assigning it to the state's value is what makes the UI
            // compose the new window.
            settings.secondaryFitWindows.value += FitWindowSettings(fitHandle.fitId)
    }

    fun closeSecondaryFitWindow(fitHandle: FitHandle) {
        // Drops every entry for the fit; the new list, set as the state's value, removes the
        // window from composition.
        settings.secondaryFitWindows.value = openSecondaryFitWindowSettings.filter { it.fitId != fitHandle.fitId }
    }

    /** Closes the windows of deleted fits. */
    fun closeFitWindows(fitHandles: Collection<FitHandle>) {
        fitHandles.forEach(::closeSecondaryFitWindow)
        // The main window then shows no fit.
        if (fitHandleInMainWindow in fitHandles) fitHandleInMainWindow = null
    }

    /** The other saved fits with the same name as the fit shown in [window]. */
    fun fitsByThisName(window: ComposeWindow): List<FitHandle> {
        // Only secondary fit windows are searched, so for the main window or an unregistered
        // window the result is an empty list.
        val handle = openSecondaryFitWindowSettings.firstOrNull { windows[it.windowState] == window }?.let {
            IxlavikContext.fits.handleById(it.fitId)
        } ?: return emptyList()
        // The fit itself is left out; names must match exactly, case included.
        return IxlavikContext.fits.handles.filter { it != handle && it.name == handle.name }
    }

    internal fun registerWindow(state: WindowState, window: ComposeWindow?) {
        // A null window, passed on dispose, removes the entry.
        if (window == null) windows.remove(state) else windows[state] = window
    }

    init {
        // Each new manager replaces current, so the last one built wins.
        current = this
    }

    companion object {
        /** The program's window manager (the last one made), for code that runs outside composition. */
        lateinit var current: IxlavikWindowManager
            private set
    }
}

/**
 * Remembers the state of a window, starting from its saved place and size (or the defaults), and
 * saves them back as the user moves or resizes it.
 */
@Composable
fun rememberWindowStateAndUpdateSettings(
    settings: WindowSettings,
    defaultPosition: () -> WindowPosition,
    defaultSize: () -> DpSize,
): WindowState {
    // Keyed on the settings object, so other settings give a new WindowState; a saved place is
    // used only when both x and y are set, a saved size only when both width and height are set.
    val state = remember(settings) {
        val x = settings.x
        val y = settings.y
        val width = settings.width
        val height = settings.height
        WindowState(
            position = if (x != null && y != null) WindowPosition(x.dp, y.dp) else defaultPosition(),
            size = if (width != null && height != null) DpSize(width.dp, height.dp) else defaultSize(),
        ).also { settings.windowState = it }
    }
    // snapshotFlow emits each time position or size changes; the values go into the plain settings
    // fields and reach disk when the settings are saved.
    LaunchedEffect(state) {
        snapshotFlow { state.position to state.size }.collect { (position, size) ->
            if (position.isSpecified) {
                settings.x = position.x.value
                settings.y = position.y.value
            }
            settings.width = size.width.value
            settings.height = size.height.value
        }
    }
    return state
}

/** A window of the program: themed, with standard dialogs and its own key shortcuts. */
@Composable
fun IxlavikWindow(
    onCloseRequest: () -> Unit,
    state: WindowState,
    title: String,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    // One shortcut manager per window, kept across recompositions.
    val keyShortcutsManager = remember { KeyShortcutsManager() }
    val windowManager = LocalIxlavikWindowManager.current
    Window(
        onCloseRequest = onCloseRequest,
        state = state,
        title = title,
        onKeyEvent = { it.type == KeyEventType.KeyDown && keyShortcutsManager.trigger(it) },
    ) {
        // Keyed on the window, so a new platform window is registered again and the old entry is
        // removed on dispose.
        DisposableEffect(window) {
            windowManager.registerWindow(state, window)
            onDispose { windowManager.registerWindow(state, null) }
        }
        CompositionLocalProvider(LocalKeyShortcutsManager provides keyShortcutsManager) {
            IxlavikTheme {
                StandardDialogsHost {
                    Surface(Modifier.fillMaxSize()) { content() }
                }
            }
        }
    }
}

/** A window shown while [savedState] is open, at its saved place and size. */
@Composable
fun SimpleSavedWindow(
    savedState: SimpleSavedWindowState,
    onCloseRequest: () -> Unit,
    title: String,
    defaultSize: DpSize,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    // Returning without composing a window when closed is what closes it.
    val open = savedState as? SimpleSavedWindowState.Open ?: return
    // With no saved place the platform chooses one; with no saved size defaultSize is used.
    IxlavikWindow(onCloseRequest, rememberWindowStateAndUpdateSettings(open.windowSettings, { WindowPosition.PlatformDefault }, { defaultSize }), title) {
        content()
        // Records the platform window in the Open state so a later show call can bring it to the
        // front.
        LaunchedEffect(open, window) { open.window = window }
    }
}
