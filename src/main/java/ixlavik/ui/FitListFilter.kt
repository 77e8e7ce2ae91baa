/*
 * Fetches the fits matching the current search text through the shared context's fit query.
 */
package ixlavik.ui

import androidx.compose.runtime.MutableState
import ixlavik.FitHandle
import ixlavik.IxlavikContext

suspend fun queryFilteredFits(searchText: MutableState<String>): List<FitHandle> {
    return IxlavikContext.queryFits(searchText.value)
}
