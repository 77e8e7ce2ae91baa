package ixlavik.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import ixlavik.FitHandle

/**
 * Waits briefly for the fit list to update, and then, if the newly duplicated fit is in the list, enters it into
 * renaming mode.
 */
suspend fun startRenamingDuplicate(
    newFitHandle: FitHandle,
    currentFitListState: State<FitListState>,
) {
    // Gives the fit list time to include the new fit; if it still hasn't appeared by then,
    // renaming is skipped.
    delay(250)
    if (currentFitListState.value.fitHandles.lastIndexOf(newFitHandle) != -1) {
        currentFitListState.value.fitHandleBeingRenamed = newFitHandle
    }
}
