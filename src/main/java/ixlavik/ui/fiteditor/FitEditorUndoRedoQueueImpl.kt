/*
 * Wraps a generic undo/redo queue so fit editor edits can also restore the list selection. Single
 * actions and composite blocks share one private path, in which the delegate performs and records
 * a selection-restoring composite. append records an action without performing it, optionally
 * paired with a RestoreSelectionAction.
 */
package ixlavik.ui.fiteditor

import kotlinx.coroutines.runBlocking
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue
import ixlavik.utils.UndoRedoQueue.CompositeUndoRedoScope
import ixlavik.utils.undoRedoTogether

internal class FitEditorUndoRedoQueueImpl(
  private val selectedIndex: () -> Int?,
  val delegate: UndoRedoQueue<FitEditorUndoRedoContext>,
) : FitEditorUndoRedoQueue {

  private fun currentlySelectedIndex(): Int? = selectedIndex()

  /**
   * The index is read at creation, so a later undo or redo reselects that index, and a null index
   * makes the action do nothing.
   */
  internal fun restoreSelectionAction(): UndoRedoAction<FitEditorUndoRedoContext> =
    RestoreSelectionAction(currentlySelectedIndex())

  override fun performAndAppend(action: UndoRedoAction<in FitEditorUndoRedoContext>, restoreSelection: Boolean) {
    performAndAppendCompositeRestoringSelection(
      restoreSelection = restoreSelection,
      block = PerformAndAppendBlock(action),
    )
  }

  override fun performAndAppendComposite(
    restoreSelection: Boolean,
    block: suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit,
  ) {
    performAndAppendCompositeRestoringSelection(restoreSelection, block)
  }

  private fun performAndAppendCompositeRestoringSelection(
    restoreSelection: Boolean,
    block: suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit,
  ) {
    // Blocks the calling thread until the delegate has performed and recorded the whole composite.
    runBlocking {
      delegate.performAndAppendComposite(
        RestoringSelectionBlock(
          queue = this@FitEditorUndoRedoQueueImpl,
          restoreSelection = restoreSelection,
          block = block,
        )
      )
    }
  }

  override fun append(action: UndoRedoAction<in FitEditorUndoRedoContext>, restoreSelection: Boolean) {
    delegate.append(
      action = if (restoreSelection) undoRedoTogether(restoreSelectionAction(), action) else action
    )
  }

  internal fun exceptionCatchingCompositeUndoRedoScope(
    delegateScope: CompositeUndoRedoScope<FitEditorUndoRedoContext>,
  ): CompositeUndoRedoScope<FitEditorUndoRedoContext> = ExceptionCatchingCompositeUndoRedoScope(delegateScope)
}
