package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.StandardDialogsHost
import java.nio.file.Files
import androidx.compose.ui.window.WindowState

/** Loads the program's context from a new, empty data folder, as a fresh start does. */
fun loadTestContext() = IxlavikContext.load(Files.createTempDirectory("ixlavik-test").toFile())

/** Shows [content] as a window of the program shows it, with a fresh context; returns the window manager. */
fun ComposeContentTestRule.setIxlavikContent(content: @Composable () -> Unit): IxlavikWindowManager {
    // Each call uses a new temporary folder, so tests never share fits or settings.
    loadTestContext()
    // Given a WindowState directly, since the test opens no real main window.
    val windowManager = IxlavikWindowManager(IxlavikContext.settings).apply { mainWindowState = WindowState() }
    setContent {
        CompositionLocalProvider(
            LocalIxlavikWindowManager provides windowManager,
            LocalKeyShortcutsManager provides KeyShortcutsManager(),
        ) {
            // Wrapped in StandardDialogsHost, since reading LocalStandardDialogs without one
            // throws.
            IxlavikTheme { StandardDialogsHost(content) }
        }
    }
    return windowManager
}
