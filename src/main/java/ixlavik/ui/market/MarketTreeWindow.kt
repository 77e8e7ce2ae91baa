/*
 * Renders the market window when the window manager holds an open saved state. The window is sized
 * from saved settings, with a search field and market tree on the left and details for the chosen
 * leaf group in the main panel. Search text is passed to an auto-suggest lookup that runs on a
 * background dispatcher, and its result set decides which item types the tree includes. The
 * selected group is held in the content composable, set by the tree's callback and read by the
 * detail panel.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import eve.data.EveItemType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.ThreePanelScaffold

@Composable
fun MarketTreeWindow() {
    val windowManager = LocalIxlavikWindowManager.current

    // Any state other than Open renders no window, so the composable returns before creating one.
    val windowState = windowManager.marketTreeWindowState as? SimpleSavedWindowState.Open ?: return

    IxlavikWindow(
        onCloseRequest = windowManager::closeMarketTreeWindow,
        state = rememberWindowStateAndUpdateSettings(
            settings = windowState.windowSettings,
            defaultPosition = { WindowPosition.PlatformDefault },
            defaultSize = {
                DpSize(
                    IxlavikTheme.sizes.marketTreeWindowDefaultSize.width,
                    IxlavikTheme.sizes.marketTreeWindowDefaultSize.height,
                )
            },
        ),
        title = "Market",
    ) {
        MarketTreeWindowContent(modifier = Modifier.fillMaxSize())

        // Keyed on both the saved state and the window, so a new state object or window again gets
        // the current window reference written into it.
        LaunchedEffect(windowState, window) {
            windowState.window = window
        }
    }
}


@Composable
private fun MarketTreeWindowContent(modifier: Modifier) {
    // Remembered across recompositions and provided through LocalSnackbarHost, so nested panels
    // post messages to this window's scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    CompositionLocalProvider(LocalSnackbarHost provides snackbarHostState) {
        // Null until a leaf group is picked, and the detail content receives that null until then.
        var displayedMarketGroupItem: MarketTreeGroupItem? by remember { mutableStateOf(null) }

        ThreePanelScaffold(
            snackbarHostState = snackbarHostState,
            modifier = modifier,
            leftPanel = {
                MarketTreeWithSearchField(
                    onLeafMarketGroupSelected = { displayedMarketGroupItem = it },
                    modifier = Modifier.fillMaxSize(),
                )
            },
            content = { marketTreeWindowContentDetail(displayedMarketGroupItem) },
        )
    }
}

@Composable
internal fun MarketTreeWithSearchField(
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
    modifier: Modifier,
) {
    Column(modifier) {
        val searchFieldFocusRequester = remember { FocusRequester() }
        var searchText by remember { mutableStateOf("") }
        SearchField(
            value = searchText,
            onValueChange = { searchText = it },
            label = "Item name",
            modifier = Modifier
                .focusRequester(searchFieldFocusRequester)
                .fillMaxWidth()
                .padding(
                    top = IxlavikTheme.spacing.verticalEdgeMargin,
                    bottom = IxlavikTheme.spacing.small,
                )
                .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
        )

        // Keyed on Unit, so focus is requested once when the field enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            searchFieldFocusRequester.requestFocus()
        }

        val allItemsAutoSuggest = IxlavikContext.autoSuggest.allMarketItems
        // The matching items are computed off the main thread; null means no filter
        val filter = produceState<Set<EveItemType>?>(
            initialValue = null,
            searchText,
        ) {
            // produceState restarts this block whenever searchText changes and cancels the
            // previous lookup. A null result from auto-suggest means no filter, and a list becomes
            // a set for fast membership checks.
            withContext(Dispatchers.Default) {
                value = allItemsAutoSuggest(searchText)?.toSet()
            }
        }.value
        MarketTree(
            onLeafMarketGroupSelected = onLeafMarketGroupSelected,
            isMarketTypeIncluded = { eveItemType -> eveItemType in (filter ?: return@MarketTree true) },
            filterApplied = filter != null,
            modifier = Modifier.weight(1f),
        )
    }
}
