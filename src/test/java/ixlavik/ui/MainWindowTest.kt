package ixlavik.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import ixlavik.setIxlavikContent
import org.junit.Rule
import org.junit.Test

class MainWindowTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun noFitScreenShowsItsLinks() {
        rule.setIxlavikContent { MainWindowContent() }
        rule.onNodeWithText("Saved Fits").assertIsDisplayed()
        rule.onAllNodesWithText("No fit selected")[0].assertIsDisplayed()
        rule.onNodeWithText("Create new fit (Ctrl+N)").assertIsDisplayed()
        rule.onNodeWithText("Paste fit from clipboard (Shift+Ctrl+V)").assertIsDisplayed()
        rule.onNodeWithText("Import fits from XML file").assertIsDisplayed()
        rule.onNodeWithText("Open settings").assertIsDisplayed()
    }
}
