package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import eve.data.ChargeType
import eve.data.ModuleType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.tournaments.TournamentRules
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue.CompositeUndoRedoScope
import kotlinx.coroutines.CoroutineScope

/** The fit editor's state for one fit, kept while the program runs. */
class FitEditorSavedState {
    var selectedIndex: Int? = null
}

@Composable
fun FitEditor(fit: Fit, fitHandle: FitHandle, modifier: Modifier, state: FitEditorSavedState) {
}

/** The items that Left and Right step through. */
class Carousel<T>(val items: List<T>)

/** The charges [moduleType] can load, grouped by charge group. */
fun chargeGrouping(moduleType: ModuleType): List<List<ChargeType>> =
    IxlavikContext.eveData.chargesFor(moduleType).groupBy { it.groupName }.values.toList()

sealed interface FitAnalysis {
    class Result(val warnings: List<String>) : FitAnalysis
}

suspend fun warnings(fit: Fit, scope: CoroutineScope, tournamentRules: TournamentRules?): List<String> = emptyList()

fun TournamentRules?.hasEnvironments(): Boolean = this?.hasEnvironments ?: true

interface FitEditorSelectionModel {
    fun selectIndex(index: Int)
}

interface FitEditorUndoRedoContext {
    val selectionModel: FitEditorSelectionModel
}

interface FitEditorUndoRedoQueue {
    fun performAndAppend(action: UndoRedoAction<in FitEditorUndoRedoContext>, restoreSelection: Boolean = true)
    fun performAndAppendComposite(restoreSelection: Boolean = true, block: suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit)
    fun append(action: UndoRedoAction<in FitEditorUndoRedoContext>, restoreSelection: Boolean = true)
}

internal fun PerformAndAppendBlock(action: UndoRedoAction<in FitEditorUndoRedoContext>): suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit =
    { performAndAppend(action) }

internal fun RestoringSelectionBlock(
    transactionRenewalQueue: FitEditorUndoRedoQueueImpl,
    restoreSelection: Boolean,
    block: suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit,
): suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit = {
    if (restoreSelection) performAndAppend(transactionRenewalQueue.restoreSelectionAction())
    transactionRenewalQueue.exceptionCatchingCompositeUndoRedoScope(this).block()
}

class ExceptionCatchingCompositeUndoRedoScope<C>(private val delegate: CompositeUndoRedoScope<C>) : CompositeUndoRedoScope<C> {
    override suspend fun performAndAppend(action: UndoRedoAction<in C>) = delegate.performAndAppend(action)
}
