/*
 * Checks the fit list's operations: creating, renaming, duplicating and deleting fits, copying and
 * pasting EFT text, reading XML fit files, and finally the list UI itself. Each test instance
 * loads a fresh context, shares one window manager and FitOpener across its steps, and uses an
 * in-memory clipboard instead of the system clipboard, so copy and paste can be checked by reading
 * its content.
 */
package ixlavik.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.AnnotatedString
import ixlavik.*
import java.io.File
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*

@OptIn(ExperimentalTestApi::class)
class FitListTest {
    @get:Rule
    val rule = createComposeRule()
    // Holds the last text that was set, so a copy can be read back and a paste can be fed without
    // the system clipboard.
    private val clipboard = object : ClipboardManager {
        var content: AnnotatedString? = null
        override fun getText() = content
        override fun setText(text: AnnotatedString) { content = text }
    }
    private val snackbar = SnackbarHostState()
    // Loading in the initializer gives each test, since JUnit makes a new instance per test, a
    // fresh context before the window manager is built from its settings.
    private val windows = run { loadTestContext(); IxlavikWindowManager(IxlavikContext.settings) }
    private val opener = FitOpener(windows)
    // These are getters rather than stored values, so they follow the new context that
    // setIxlavikContent loads.
    private val fits get() = IxlavikContext.fits
    private val rifter get() = IxlavikContext.eveData.shipTypeOrNull("Rifter")!!
    private val shown get() = windows.fitHandleInMainWindow!!

    // With the Unconfined dispatcher a launched block runs on the caller's thread right away, up
    // to its first real suspension such as waiting on a snackbar, so the assertions after go see
    // its effects.
    private val scope = CoroutineScope(Dispatchers.Unconfined) // runs until the snackbar waits
    private fun go(block: suspend () -> Unit) = scope.launch { block() }

    private fun paste(text: String) = go { opener.importFromClipboard(clipboard.apply { content = AnnotatedString(text) }) }

    @Test
    fun createRenameDuplicateDelete() {
        go { opener.createNewFit("A", rifter) }
        // shown is the handle that the opener put in the main window.
        val a = shown.also { fits.rename(it, "B") }
        val copy = fits.duplicate(a).also { fits.rename(it, "C") }
        assertEquals(listOf("B", "C"), fits.handles.map { it.name })
        windows.openFitInSecondaryWindow(copy)
        // Deleting the fit shown in the main window clears it from there.
        go { deleteFits(listOf(a)) }
        assertNull(windows.fitHandleInMainWindow)
        // Deleting the copy also closes its secondary window, so both the handle list and the open
        // window settings end up empty.
        go { deleteFits(listOf(copy, fits.create("D", rifter))) }
        assertTrue(fits.handles.isEmpty() && windows.openSecondaryFitWindowSettings.isEmpty())
    }

    @Test
    fun eftCopyThenPaste() {
        val eft = "[Rifter, Brawler]\n200mm Steel Plates I\nSmall Armor Repairer I /OFFLINE\n\n" +
            "125mm Gatling AutoCannon I, EMP S\n\nHobgoblin I x2\n\nOcular Filter - Basic\n\nSynth Blue Pill Booster"
        paste(eft)
        val a = shown
        // Copying writes EFT text into the in-memory clipboard, and that text is then pasted as a
        // new fit.
        FitCopier(clipboard, snackbar, scope).copy(a)
        paste(clipboard.content!!.text)
        // The copy gives back the exact pasted text, including the OFFLINE mark and the charge.
        assertEquals(eft, clipboard.content!!.text)
        // The two fits have different ids, so the ids are zeroed before the stored fits are
        // compared.
        assertEquals(fits.storedFitOf(a).copy(id = 0), fits.storedFitOf(shown).copy(id = 0))
    }

    @Test
    fun eftWithUnknownItemsOrNoHeader() {
        val fit = parseEft("[Rifter, X]\nNo Such Module\n125mm Gatling AutoCannon I, No Such Charge")!!
        // Both unknown items are counted as skipped, while the gun is kept without its charge, so
        // one module remains.
        assertEquals(2 to 1, fit.skipped to fit.storedFit.modules.size)
        // Without the bracketed header the text is not read as EFT at all.
        assertNull(parseEft("Rifter, X\n200mm Steel Plates I"))
    }

    @Test
    fun xmlFileWithTwoFits() {
        val xmlFits = readXmlFits(File.createTempFile("fits", ".xml").apply {
            writeText("""<fittings><fitting name="One"><shipType value="Rifter"/><hardware qty="3" type="Hobgoblin I"/></fitting><fitting name="Two"><shipType value="Merlin"/></fitting></fittings>""")
        })
        // The qty on a drone line becomes the size of a single drone group.
        assertEquals(3, xmlFits[0].storedFit.drones.single().size)
        go { importXmlFits(xmlFits, snackbar) }
        // The snackbar message reports how many fits were imported.
        assertEquals("Imported 2 fits", snackbar.currentSnackbarData?.message)
        assertEquals(listOf("One", "Two"), fits.handles.map { it.name })
    }

    @Test
    fun listOpensAndRenamesAFit() {
        val windows = rule.setIxlavikContent { MainWindowContent() }
        val fit = fits.create("Brawler", rifter)
        // Double-clicking a row opens that fit in the main window; runOnIdle waits until
        // composition settles before the check.
        rule.onNodeWithText("Brawler").performMouseInput { doubleClick() }
        rule.runOnIdle { assertSame(fit, windows.fitHandleInMainWindow) }
        // F2 on the selected row starts renaming; the text field is then found by its editable
        // action and its current text.
        rule.onNodeWithText("Brawler").performMouseInput { click() }.performKeyInput { pressKey(Key.F2) }
        rule.onNode(hasSetTextAction() and hasText("Brawler")).performTextReplacement("Kiter")
        rule.onNodeWithText("Kiter").performKeyInput { pressKey(Key.Enter) }
        rule.runOnIdle { assertEquals("Kiter", fit.name) }
    }
}
