/*
 * Checks market item search and the market tree. The suggester returns null for a blank query and
 * an empty list when nothing matches. Query words match regardless of case or order, and every
 * word must match. The UI test types into the search field, waits for unrelated groups to leave
 * the tree, then opens a leaf group. It checks that the detail pane lists all the group's items,
 * not only the ones that match.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import ixlavik.IxlavikContext
import ixlavik.setIxlavikContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class MarketTreeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun searchMatchesWordsInAnyOrder() = runBlocking {
        val suggest = IxlavikContext.autoSuggest.allMarketItems
        assertEquals(null, suggest(" "))
        assertEquals(listOf("125mm Gatling AutoCannon I"), suggest("autocannon 125MM")?.map { it.name })
        // Both words must match one item, so a query mixing a weapon with a ship name finds
        // nothing.
        assertEquals(0, suggest("autocannon rifter")?.size)
    }

    @Test
    fun searchNarrowsTheTreeAndALeafShowsItsItems() {
        val selected = mutableStateOf<MarketTreeGroupItem?>(null)
        rule.setIxlavikContent { Row { MarketTreeWithSearchField({ selected.value = it }, Modifier.width(300.dp)); marketTreeWindowContentDetail(selected.value) } }
        rule.onNodeWithText("Select a market group").assertExists()
        rule.onNodeWithText("Drones").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("autocannon")
        // Polls until the Drones group is gone before checking the tree, so the checks below run
        // against the filtered tree.
        rule.waitUntil { rule.onAllNodesWithText("Drones").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Missile Launchers").assertDoesNotExist()
        rule.onNodeWithText("Small Turrets").performClick()
        rule.onNodeWithText("125mm Gatling AutoCannon I").assertExists()
        // This blaster doesn't match "autocannon" yet is listed, so the detail pane shows the
        // whole group and ignores the search text.
        rule.onNodeWithText("Light Neutron Blaster I").assertExists()
    }
}
