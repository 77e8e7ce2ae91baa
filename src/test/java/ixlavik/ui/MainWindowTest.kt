/*
 * Shows the main window's contents in the test harness and checks what it displays: the links of
 * the empty screen, that a newly chosen fit does not show the previous fit's numbers while it
 * loads, and that Enter in the new fit dialog with no hull leaves the dialog open.
 */
package ixlavik.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import ixlavik.IxlavikContext
import ixlavik.setIxlavikContent
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class MainWindowTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun noFitScreenShowsItsLinks() {
        rule.setIxlavikContent { MainWindowContent() }
        rule.onNodeWithText("Saved Fits").assertIsDisplayed()
        // This text appears in more than one place, so the first match is checked.
        rule.onAllNodesWithText("No fit selected")[0].assertIsDisplayed()
        rule.onNodeWithText("Create new fit (Ctrl+N)").assertIsDisplayed()
        rule.onNodeWithText("Paste fit from clipboard (Shift+Ctrl+V)").assertIsDisplayed()
        rule.onNodeWithText("Import fits from XML file").assertIsDisplayed()
        rule.onNodeWithText("Open settings").assertIsDisplayed()
    }

    @Test
    fun aFitNotYetLoadedShowsNoOtherFit() {
        val windows = rule.setIxlavikContent { MainWindowContent() }
        fun create(ship: String) = IxlavikContext.fits.create("A", IxlavikContext.eveData.shipTypeOrNull(ship)!!)
        windows.fitHandleInMainWindow = create("Rifter")
        // This text is part of the Rifter fit's display and must be gone once the Merlin is
        // chosen.
        rule.onNodeWithText("Ladar 8").assertExists()
        // With the clock stopped, only one frame passes, too soon for the Merlin fit to load, yet
        // the Rifter's text must already be gone.
        rule.mainClock.autoAdvance = false
        windows.fitHandleInMainWindow = create("Merlin")
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("Ladar 8").assertDoesNotExist()
    }

    @Test
    fun enterInTheNewFitDialogWithNoHullKeepsIt() {
        rule.setIxlavikContent { MainWindowContent() }
        rule.onNodeWithText("Create new fit (Ctrl+N)").performClick()
        rule.onNodeWithText("Fit Name").performTextInput("Brawler")
        rule.onNodeWithText("Brawler").performKeyInput { pressKey(Key.Enter) }
        // The dialog's title is still shown, so Enter did not close it.
        rule.onNodeWithText("New Fit").assertExists()
    }
}
