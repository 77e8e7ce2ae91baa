package ixlavik.utils

import androidx.compose.runtime.*

/**
 * A change that can be undone; both directions run with the context [C] (e.g. the fit editor) in
 * scope.
 */
interface UndoRedoAction<in C> {
    context(C)
    suspend fun perform()

    context(C)
    suspend fun revert()
}

/**
 * One action made of [actions]: performed in order and reverted in reverse order.
 */
fun <C> undoRedoTogether(vararg actions: UndoRedoAction<C>): UndoRedoAction<C> = CompositeAction(actions.toList())

private class CompositeAction<C>(private val actions: List<UndoRedoAction<C>>) : UndoRedoAction<C> {
    context(C)
    // If an action throws, the remaining ones do not run and those already performed stay
    // performed.
    override suspend fun perform() = actions.forEach { it.perform() }

    context(C)
    // Reverse order, so each revert sees the state its own perform left behind.
    override suspend fun revert() = actions.asReversed().forEach { it.revert() }
}

/**
 * The undo/redo history of one editor; every action runs with [context].
 * [canUndo] and [canRedo] are backed by Compose state, so composables reading them update.
 */
class UndoRedoQueue<C>(private val context: C) {

    /** Collects the actions of one composite entry, see [performAndAppendComposite]. */
    interface CompositeUndoRedoScope<C> {
        suspend fun performAndAppend(action: UndoRedoAction<C>)
    }

    /**
     * Snapshot state, so composables reading canUndo and canRedo recompose when entries change.
     */
    private val entries = mutableStateListOf<UndoRedoAction<C>>()

    // Entries before this index are done; those from it on can be redone
    private var doneCount by mutableIntStateOf(0)

    val canUndo: Boolean get() = doneCount > 0
    val canRedo: Boolean get() = doneCount < entries.size

    /**
     * Runs [block], performing each action it passes to the scope; together they become one
     * entry. If the block throws, the actions performed so far are reverted (newest first), the
     * queue is left unchanged and the exception is rethrown.
     */
    suspend fun performAndAppendComposite(block: suspend CompositeUndoRedoScope<C>.() -> Unit) {
        val performed = mutableListOf<UndoRedoAction<C>>()
        val scope = object : CompositeUndoRedoScope<C> {
            override suspend fun performAndAppend(action: UndoRedoAction<C>) {
                // Recorded only after perform returns, so an action that throws is not reverted.
                with(context) { action.perform() }
                performed += action
            }
        }
        try {
            scope.block()
        } catch (e: Throwable) {
            // The actions already performed are reverted newest first, leaving the context as it
            // was before the block.
            with(context) { performed.asReversed().forEach { it.revert() } }
            throw e
        }
        // A block that performed nothing leaves no empty entry to undo
        if (performed.isNotEmpty()) append(CompositeAction(performed))
    }

    /** Appends an action that has already been performed, dropping everything that could be redone. */
    fun append(action: UndoRedoAction<C>) {
        // Drops the redo tail: after undo, undo and append, the two undone entries are gone.
        entries.removeRange(doneCount, entries.size)
        entries += action
        doneCount++
    }

    suspend fun undo() {
        if (!canUndo) return
        // doneCount changes only after revert returns, so a throwing revert leaves the queue as it
        // was.
        with(context) { entries[doneCount - 1].revert() }
        doneCount--
    }

    suspend fun redo() {
        if (!canRedo) return
        // The entry at doneCount is the first undone one.
        with(context) { entries[doneCount].perform() }
        doneCount++
    }
}
