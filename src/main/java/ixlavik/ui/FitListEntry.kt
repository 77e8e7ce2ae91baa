/*
 * Renders one row of a lazy fit list. When the shared FitListState marks this row's fit as being
 * renamed, an inline name editor is shown. Otherwise a hover-highlighted item is shown, selected
 * if it is the displayed fit, which opens the fit on double-click. Cancelling an edit clears the
 * rename mark and returns focus to the given requester.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import compose.input.ClickCount
import compose.input.KeyboardModifierMatcher
import compose.input.onMousePress
import compose.utils.highlightOnHover
import eve.data.ShipType
import ixlavik.FitHandle
import ixlavik.IxlavikContext

@Composable
fun LazyItemScope.FitListEntry(
    index: Int,
    fitHandles: List<FitHandle>,
    state: FitListState,
    onRenameFit: (FitHandle, String) -> Unit,
    currentlyDisplayedFit: FitHandle?,
    fitOpener: FitOpener,
    focusRequester: FocusRequester,
) {
    val fitHandle = fitHandles[index]
    // Remembered per fit handle, so recomposition repeats the ship type lookup only when the row
    // shows another fit.
    val shipType: ShipType = remember(fitHandle) {
        IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
    }
    if (fitHandle == state.fitHandleBeingRenamed) {
        FitNameEditor(
            fitHandle.name,
            shipType,
            modifier = Modifier.fillMaxWidth(),
            onRename = { newName -> onRenameFit(fitHandle, newName) },
            onCancel = {
                state.fitHandleBeingRenamed = null
                focusRequester.requestFocus()
            },
        )
    } else {
        FitListItem(
            fitHandle.name,
            shipType,
            isSelected = (fitHandle == currentlyDisplayedFit),
            modifier = Modifier.fillMaxWidth()
                .onMousePress(clickCount = ClickCount.DOUBLE, consumeEvent = true) {
                    fitOpener.openFitPreferCurrentWindow(fitHandle)
                }
                .onMousePress(keyboardModifier = KeyboardModifierMatcher.Command, clickCount = ClickCount.DOUBLE) {
                    // With the Command modifier held, a double-click opens the fit in a secondary
                    // window instead.
                    fitOpener.openFitInSecondaryWindow(fitHandle)
                }
                .highlightOnHover()
        )
    }
}
