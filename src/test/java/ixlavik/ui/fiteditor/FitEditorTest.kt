/*
 * Drives the fit editor by keyboard: choosing modules, charges and drones, stepping carousels,
 * undo and redo, a failing action, and CPU warnings. Each test builds a fresh Fit with all skills
 * at V and shows it inside a Box that passes unhandled keys to the shortcuts manager. press
 * selects a row in the shared saved state and sends keys to the node tagged FitEditor, and choose
 * opens that row's search field with Enter, types, and confirms.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import compose.utils.LocalKeyShortcutsManager
import eve.data.ModuleSlotType.HIGH
import eve.data.ModuleSlotType.MEDIUM
import eve.data.ModuleType
import ixlavik.FitHandle
import ixlavik.IxlavikContext.eveData
import ixlavik.fitting.Fit
import ixlavik.fitting.SkillSet
import ixlavik.setIxlavikContent
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails

@OptIn(ExperimentalTestApi::class)
class FitEditorTest {
    @get:Rule
    val rule = createComposeRule()
    private val state = FitEditorSavedState()

    private fun fit(ship: String) = Fit(eveData, eveData.shipTypeOrNull(ship)!!, SkillSet.ALL_V).apply { recompute() }
    private fun Fit.high(i: Int) = modules.inSlot(HIGH, i)?.type?.name
    private fun type(name: String) = eveData.typeByName[name] as ModuleType

    // The window passes unhandled keys to its shortcuts, as IxlavikWindow does
    private fun show(fit: Fit) = rule.setIxlavikContent {
        val shortcuts = LocalKeyShortcutsManager.current
        Box(Modifier.onKeyEvent(shortcuts::trigger)) { FitEditor(fit, FitHandle(1, "Test", 0), Modifier, state) }
    }

    private fun press(row: Int, key: Key, mods: List<Key> = emptyList()) {
        // The row is selected through the saved state rather than by a click, so the key acts on
        // that row.
        state.selectIndex(row)
        rule.onNodeWithTag("FitEditor").performKeyInput { withKeysDown(mods) { pressKey(key) } }
    }

    private fun choose(row: Int, text: String, mods: List<Key> = emptyList()) {
        press(row, Key.Enter, mods)
        rule.onNode(hasSetTextAction()).performTextInput(text)
        // Waits for the results to follow the typed text before Enter picks one.
        rule.waitForIdle()
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
    }

    @Test
    fun fitsThroughTheEditorAndStepsCarousels() {
        val fit = fit("Vexor").also(::show)
        choose(0, "Light Neutron Blaster I")
        // With Shift held, the choice on the blaster's row is a charge, which is later checked by
        // its name.
        choose(0, "Antimatter", listOf(Key.ShiftLeft))
        press(0, Key.DirectionRight)
        assertEquals("Light Neutron Blaster II", fit.high(0))
        rule.onNodeWithText("Antimatter Charge S").assertExists()
        choose(16, "Hobgoblin I")
        listOf(Key.NumPadSubtract, Key.Spacebar, Key.DirectionRight).forEach { press(16, it) }
        assertEquals(listOf(4, false), fit.drones.all.single().run { listOf(size, active) })
        rule.onNodeWithText("4x Hornet I").assertExists()
    }

    @Test
    fun undoAndRedoRestoreFitAndSelection() {
        val fit = fit("Rifter").also(::show)
        choose(0, "125mm Gatling")
        // Undo is pressed with another row selected, and it restores both the empty slot and the
        // selection on row 0.
        press(2, Key.Z, listOf(Key.CtrlLeft))
        assertEquals(null to 0, fit.high(0) to state.selectedIndex)
        // Ctrl+Shift+Z redoes, bringing back the gun and the selection on row 0.
        press(3, Key.Z, listOf(Key.CtrlLeft, Key.ShiftLeft))
        assertEquals("125mm Gatling AutoCannon I" to 0, fit.high(0) to state.selectedIndex)
    }

    @Test
    fun aThrowingActionLeavesFitAndQueueAsTheyWere() {
        val fit = fit("Rifter")
        // Fits a module, then fails
        val throwing = Part({ high(0) != null }) { if (it) fitModule(HIGH, 0, type("Miner I")).also { error("Boom") } else removeModule(HIGH, 0) }
        assertFails {
            runBlocking {
                state.undoRedoQueue.performAndAppendComposite {
                    performAndAppend(SlotRow(MEDIUM, 0).choose(fit, type("Stasis Webifier I")))
                    performAndAppend(throwing.edit(fit) { true })
                }
            }
        }
        // canUndo is read from delegate, the queue that performAndAppendComposite above runs on.
        assertEquals(listOf<Any>() to false, fit.modules.all to state.undoRedoQueue.delegate.canUndo)
    }

    @Test
    fun warnsOfAnOverCpuFitUntilItFits() {
        show(fit("Rifter").apply { repeat(3) { fitModule(HIGH, it, type("Miner I")) } })
        // Three miners need 180 CPU against the Rifter's 162.5, so a warning is shown.
        rule.onNodeWithText("CPU: 180 of 162.5 used").assertExists()
        // Deleting one miner leaves 120, within the limit, and the warning goes away.
        press(0, Key.Delete)
        rule.onNodeWithText("No warnings").assertExists()
    }
}
