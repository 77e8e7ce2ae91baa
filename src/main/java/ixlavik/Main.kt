/*
 * Starts the program: it loads the data folder into IxlavikContext, then composes the main window
 * and every other window under one shared window manager. Each of the other window composables
 * decides for itself whether it is shown.
 */
package ixlavik

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import ixlavik.ui.*
import ixlavik.ui.graphs.GraphsWindow
import ixlavik.ui.market.MarketTreeWindow
import ixlavik.ui.settings.SettingsWindow
import ixlavik.ui.tournaments.TournamentWindow
import java.io.File

/** Starts the program with the data folder given by `-Dixlavik.dir`, by default `~/.ixlavik`. */
fun main() {
    // Must come before application, since the window manager and the main window read
    // IxlavikContext.settings.
    IxlavikContext.load(File(System.getProperty("ixlavik.dir") ?: (System.getProperty("user.home") + "/.ixlavik")))
    application {
        // Remembered, so one manager lives for the whole run; its init also makes it
        // IxlavikWindowManager.current.
        val windowManager = remember { IxlavikWindowManager(IxlavikContext.settings) }
        CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager) {
            // Set before IxlavikWindow reads it below.
            windowManager.mainWindowState = rememberWindowStateAndUpdateSettings(
                settings = IxlavikContext.settings.mainWindow,
                defaultPosition = { WindowPosition.PlatformDefault },
                defaultSize = { IxlavikTheme.sizes.mainWindowDefaultSize },
            )
            // Closing the main window saves the settings, then exits, which also closes every
            // other window.
            IxlavikWindow(
                onCloseRequest = {
                    IxlavikContext.saveSettings()
                    exitApplication()
                },
                state = windowManager.mainWindowState,
                title = "Ixlavik",
            ) {
                MainWindowContent()
            }
            FitWindows()
            MarketTreeWindow()
            GraphsWindow()
            TournamentWindow()
            SettingsWindow()
        }
    }
}
