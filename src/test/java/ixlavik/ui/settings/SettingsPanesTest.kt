/*
 * Drives the settings window and checks that its changes are applied at once and persist. The
 * scale field accepts a value only if it is a number within range. Pressing Enter applies the
 * value to the theme, and an out-of-range value leaves the current scale alone. Choosing a
 * different default skill set recomputes a fit that is already open. After each change the context
 * is reloaded from its data directory to show that the choice was saved.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import ixlavik.IxlavikContext
import ixlavik.setIxlavikContent
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class SettingsPanesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun typedScaleIsValidatedAppliedAndKept() {
        rule.setIxlavikContent { SettingsWindowContent() }
        // "x" is rejected because it isn't a number, and "3.5" because it lies outside the allowed
        // range.
        assertFalse(isScaleFactorTextValid(mutableStateOf("x")) || isScaleFactorTextValid(mutableStateOf("3.5")))
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("9")
        field.performKeyInput { pressKey(Key.Enter) }
        // The out-of-range 9 is not applied, so the scale stays at 1.0.
        assertEquals(1.0, IxlavikTheme.uiScaleFactor, 0.0)
        field.performTextReplacement("1.5")
        field.performKeyInput { pressKey(Key.Enter) }
        assertEquals(1.5, IxlavikTheme.uiScaleFactor, 0.0)
        // Reloading reads the settings back from disk, so the asserted 1.5 must have been saved
        // and not only held in memory.
        IxlavikContext.load(IxlavikContext.dataDir)
        assertEquals(1.5, IxlavikContext.settings.uiScaleFactor.value, 0.0)
    }

    @Test
    fun choosingDefaultSkillSetRecomputesOpenFits() {
        rule.setIxlavikContent { SettingsWindowContent() }
        val fits = IxlavikContext.fits
        val fit = runBlocking { fits.engineFitOf(fits.create("F", IxlavikContext.eveData.shipTypes.first { it.name == "Rifter" })) }
        assertEquals(162.5, fit.fitting.cpu.total, 1e-9) // CPU Management V: +25%
        rule.onNodeWithText("Skill Sets").performClick()
        rule.onNodeWithText("No Skills").performClick()
        // The same fit object now reports the base 130, without the +25% from the skill, so the
        // open fit was recomputed in place.
        assertEquals(130.0, fit.fitting.cpu.total, 1e-9)
        IxlavikContext.load(IxlavikContext.dataDir)
        assertEquals("No Skills", IxlavikContext.defaultSkillSet.name)
    }
}
