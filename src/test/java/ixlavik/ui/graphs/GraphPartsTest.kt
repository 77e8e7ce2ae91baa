/*
 * Checks two pieces of graph building. The first fits a Vexor with an ECM module and five ECM
 * drones, then plots it against one virtual radar target. It tests that jam chance starts high,
 * never rises with distance and ends low, and that the fraction of time jammed sits below the
 * chance. The second checks that each new graph source gets a colour nobody is using yet.
 */
package ixlavik.ui.graphs

import androidx.compose.ui.graphics.Color
import eve.data.*
import ixlavik.IxlavikContext
import ixlavik.fitting.*
import ixlavik.loadTestContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class GraphPartsTest {
    @Test
    fun ecmLineFallsWithDistance() = runBlocking {
        loadTestContext()
        val types = IxlavikContext.eveData.typeByName
        val handle = IxlavikContext.fits.create("Jammer", types.getValue("Vexor") as ShipType)
        val fit = IxlavikContext.fits.engineFitOf(handle).apply {
            fitModule(ModuleSlotType.MEDIUM, 0, types.getValue("Multispectral ECM I") as ModuleType)
            addDroneGroup(types.getValue("Hornet EC-300") as DroneType, 5)
        }
        // Builds the single line for the one target from the second element of the result, using
        // jamChance when chance is true and timeFractionJammed otherwise.
        fun line(chance: Boolean) = remoteEffectLines<EcmTarget, Nothing>(
            listOf(GraphFit(handle, fit, Color.Red)), listOf(EcmTarget.Virtual(Color.Blue, SensorType.RADAR, 20.0)), { true }, { true }, true,
        ) { _, _, _, t ->
            CumulativeEffectComputation { m, d, distance ->
                val f = if (chance) ::jamChance else ::timeFractionJammed
                // ECM strength is read through effectAtDistance for each sampled distance, so
                // range falloff is what makes the curve drop.
                f(t.sensorType, t.sensorStrength, 1.0, m, { i, s -> i.effectAtDistance(distance) { i.ecmStrength[s]!!.value } }, d, { _, _ -> 1.0 })
            }
        }.second.single()
        val (color, values) = line(true)
        assertEquals(Color.Blue, color)
        // zipWithNext compares each pair of neighbours, so the line must never rise from one
        // distance to the next.
        assertTrue(values.first() > 0.3 && values.zipWithNext().all { (a, b) -> a >= b } && values.last() < 0.25)
        // The drones jam for a quarter of their cycle
        assertTrue(line(false).second[0] < values[0] - 0.1)
    }

    @Test
    fun nextColorSkipsUsedColorsAndRunsOut() {
        val sources = mutableListOf<GraphSource>()
        // Each call returns a colour no current source uses, so after six sources the palette is
        // spent and the next call gives null.
        repeat(6) { sources += EcmTarget.Virtual(sources.nextGraphSourceColor()!!, SensorType.RADAR, 1.0) }
        assertNull(sources.nextGraphSourceColor())
        // Removing the third source frees its colour, so that colour is the only one free and the
        // next call hands it back.
        val removed = sources.removeAt(2)
        assertEquals(removed.color, sources.nextGraphSourceColor())
    }
}
