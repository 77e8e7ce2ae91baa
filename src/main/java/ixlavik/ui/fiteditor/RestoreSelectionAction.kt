package ixlavik.ui.fiteditor

import ixlavik.utils.UndoRedoAction

/**
 * Selects the index that was selected when the action was created, both when performed and when reverted.
 */
class RestoreSelectionAction(private val selectedIndex: Int?) : UndoRedoAction<FitEditorUndoRedoContext> {

  /**
   * Null means nothing was selected, so the selection is left as it is.
   */
  context(FitEditorUndoRedoContext)
  override suspend fun perform() {
    selectedIndex?.let {
      selectionModel.selectIndex(it)
    }
  }

  context(FitEditorUndoRedoContext)
  /**
   * Does the same as perform, so the selection is restored both on undo and on redo.
   */
  override suspend fun revert() {
    selectedIndex?.let {
      selectionModel.selectIndex(it)
    }
  }
}
