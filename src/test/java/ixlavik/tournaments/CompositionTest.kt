/*
 * Checks how a tournament composition is turned into clipboard text and read back. The composition
 * helper, in a fresh context, stores a Rifter fit with two webifiers and builds a list of an
 * active fitted Rifter, an inactive Merlin, an empty slot and an active Vexor. The tests compare
 * the standard text, parse that text back, and export through user templates.
 */
package ixlavik.tournaments

import eve.data.ModuleSlotType.MEDIUM
import ixlavik.*
import ixlavik.ui.tournaments.clipboardText
import ixlavik.ui.tournaments.compositionFromClipboardText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CompositionTest {
    /** A Rifter with two webifiers, an inactive Merlin, an empty slot and a Vexor. */
    private fun composition() = runBlocking {
        loadTestContext()
        val data = IxlavikContext.eveData
        val handle = IxlavikContext.fits.create("Tackle", data.shipTypeByName.getValue("Rifter"))
        val web = data.moduleTypes.first { it.name == "Stasis Webifier I" }
        IxlavikContext.fits.engineFitOf(handle).apply { fitModule(MEDIUM, 0, web); fitModule(MEDIUM, 1, web) }
        val ships = listOf("Rifter", "Merlin", null, "Vexor").mapIndexed { i, name ->
            name?.let { CompositionShip(data.shipTypeByName.getValue(it), handle.fitId.takeIf { i == 0 }, i != 1) }
        }
        Composition("Brawl", "Burn to the Vexor", ships, builtInTournaments[0])
    }

    @Test
    fun standardTextAndPastingIt() = runBlocking {
        val all = CompositionExportOptionSettings(includeInactiveShips = true)
        // Costs come from the first built-in tournament: the Rifter's 3 and the Vexor's 10 add up
        // to 13 over the two active ships, and the inactive Merlin is left out of the total.
        assertEquals(
            "Brawl\n+ Rifter       3\n- Merlin     \n  Empty Slot\n+ Vexor       10\n${"-".repeat(16)}\n  2 ships     13\n\n" +
                "2x Stasis Web: Rifter\n\n\nNotes:\nBurn to the Vexor",
            composition().clipboardText(all),
        )
        val pasted = compositionFromClipboardText(composition().clipboardText(all))!!
        assertEquals("Brawl", pasted.name)
        assertEquals(listOf(true, false, null, true), pasted.ships.map { it?.active })
        // Plain lines are parsed as well: the unknown ship name is dropped, and the trailing 20
        // does not stop Loki from being found, which leaves two ships.
        val plain = compositionFromClipboardText("Rifter\nNo such ship\nLoki 20\n")!!
        assertEquals(listOf(587, 29990), plain.ships.map { it!!.shipTypeId })
        // Text with no known ship gives null rather than an empty composition.
        assertEquals(null, compositionFromClipboardText("hello"))
    }

    @Test
    fun templateExport() = runBlocking {
        val composition = composition()
        IxlavikContext.settings.compositionExportTemplates = CompositionExportTemplatesSettings(
            titleTemplate = "# \$name\$\n",
            shipTemplate = "\$count\$ \$ship\$\n\$eftFit(> )\$\n",
            utilityTemplate = "\$utility\$ x\$count\$ (\$ships\$)\n",
        )
        val lines = composition.clipboardText(CompositionExportOptionSettings(useTemplates = true)).lines()
        // The eftFit(> ) placeholder writes the fit's EFT lines, starting with its header, each
        // behind the given prefix.
        assertEquals(listOf("# Brawl", "1 Rifter", "> [Rifter, Tackle]"), lines.take(3))
        val vexor = lines.indexOf("1 Vexor")
        assert(lines.subList(2, vexor).all { it.startsWith("> ") })
        // The utility line groups both webifiers on the Rifter as x2, and the notes close the
        // text.
        assertEquals(listOf("1 Vexor", "", "", "Stasis Web x2 (Rifter)", "", "Burn to the Vexor", ""), lines.drop(vexor))
    }
}
