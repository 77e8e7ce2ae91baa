/*
 * Checks the fitting engine's numbers on a Merlin: damage and stacking penalties, skill sets,
 * module states, shield EHP, jam chances and reloading from storage. The merlin helper loads a
 * fresh context with an empty data folder, sets the default skill set, creates a stored fit and
 * turns it into an engine Fit, so each call starts from one new fit. The blaster helper fits the
 * gun together with its charge, which the damage checks need.
 */
package ixlavik.fitting

import eve.data.*
import eve.data.ModuleSlotType.HIGH
import eve.data.ModuleSlotType.LOW
import eve.data.ModuleSlotType.MEDIUM
import ixlavik.*
import java.io.File
import kotlin.math.exp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FitTest {
    private val eveData = IxlavikContext.eveData

    private fun <T> type(name: String) = @Suppress("UNCHECKED_CAST") (eveData.typeByName.getValue(name) as T)

    /** A Merlin saved in a new storage and loaded back as the program loads fits. */
    private fun merlin(skillSet: SkillSet = SkillSet.NONE): Fit = runBlocking {
        loadTestContext()
        // The default skill set is set before engineFitOf runs; this is what makes
        // merlin(SkillSet.ALL_V) give a fit with all skills, as skillSetChangesValues checks.
        IxlavikContext.settings.defaultSkillSetName.value = skillSet.name
        IxlavikContext.fits.engineFitOf(IxlavikContext.fits.create("Test", eveData.shipType(603)))
    }

    private fun Fit.blaster() = fitModule(HIGH, 0, type<ModuleType>("Light Neutron Blaster II")).also {
        setCharge(it, type<ChargeType>("Antimatter Charge S"))
    }

    @Test
    fun dpsAndStackingPenalty() {
        val fit = merlin()
        val blaster = fit.blaster()
        // (7 thermal + 5 kinetic) × 3 every 2.13 s
        assertEquals(36.0, blaster.volleyDamage!!, 1e-9)
        // DPS is volley damage over cycle time: 36 / 2.13 is about 16.9.
        assertEquals(36 / 2.13, blaster.dps!!, 1e-9)
        fit.fitModule(LOW, 0, type("Magnetic Field Stabilizer II"))
        fit.fitModule(LOW, 1, type("Magnetic Field Stabilizer II"))
        // Two 10% stabilizers: the first counts in full and the second is scaled by
        // exp(-(1/2.67)²), about 0.869, so the multiplier is 3 × 1.1 × 1.0869, about 3.587.
        assertEquals(3 * 1.1 * (1 + 0.1 * exp(-(1 / 2.67) * (1 / 2.67))), blaster.damageMultiplier!!.value.toDouble(), 1e-9)
    }

    @Test
    fun skillSetChangesValues() {
        // Surgical Strike (3% a level) and the Merlin's Caldari Frigate bonus (5% a level)
        assertEquals(3.0, merlin(SkillSet.NONE).blaster().damageMultiplier!!.value.toDouble(), 1e-9)
        val fit = merlin(SkillSet.ALL_V)
        val blaster = fit.blaster()
        // At level V, 3% × 5 gives 15% and 5% × 5 gives 25%, so the multiplier is 3 × 1.15 × 1.25,
        // about 4.31.
        assertEquals(3 * 1.15 * 1.25, blaster.damageMultiplier!!.value.toDouble(), 1e-9)
        // The blaster fetched before the switch is read again afterwards, so a skill change must
        // update the existing module objects.
        fit.useSkillSet(SkillSet.NONE)
        assertEquals(3.0, blaster.damageMultiplier!!.value.toDouble(), 1e-9)
    }

    @Test
    fun statesSwitchEffects() {
        val fit = merlin()
        val blaster = fit.blaster()
        val stabilizer = fit.fitModule(LOW, 0, type("Magnetic Field Stabilizer II"))
        // One stabilizer has no stacking penalty: 3 × 1.1 = 3.3.
        assertEquals(3.3, blaster.damageMultiplier!!.value.toDouble(), 1e-9)
        fit.setModuleState(stabilizer, Module.State.OFFLINE)
        assertEquals(3.0, blaster.damageMultiplier!!.value.toDouble(), 1e-9)
        // With the stabilizer offline, the fit's used CPU equals the blaster's need alone.
        assertEquals(fit.fitting.cpu.used, blaster.cpuNeed.value, 1e-9)
        fit.setModuleState(blaster, Module.State.OVERLOADED)
        // The stabilizer is still offline, so the rise from 3.0 to 3.3 comes from overloading the
        // blaster itself.
        assertEquals(3.3, blaster.damageMultiplier!!.value.toDouble(), 1e-9)
    }

    @Test
    fun ehpFromResonances() {
        val shield = merlin().defenses.shield
        // EHP divides raw HP by the mean resonance over the four damage types: 525 / (2.9 / 4) =
        // 525 / 0.725, about 724.1.
        assertEquals(525 / ((1 + 0.8 + 0.6 + 0.5) / 4), shield.ehp, 1e-9)
    }

    @Test
    fun jamFormulasOnTwoJammers() {
        val fit = merlin()
        val ecm = List(2) { fit.fitModule(MEDIUM, it, type("Multispectral ECM I")) }
        val drones = fit.addDroneGroup(type<DroneType>("Hornet EC-300"), 2)
        val strength = 11.0
        // Modules: 2.4 / 11 each, jamming for their whole cycle
        assertEquals(1 - (1 - 2.4 / 11).let { it * it }, jamChance(SensorType.GRAVIMETRIC, strength, modules = ecm), 1e-9)
        // The overload that takes the Fit must reach the same chance as the one given the sensor
        // type and strength directly.
        assertEquals(jamChance(fit, ecm), jamChance(SensorType.GRAVIMETRIC, strength, modules = ecm), 1e-9)
        // Drones: 1 / 11 each, jamming 5 s of a 20 s cycle
        assertEquals(1 - (1 - 1 / 11.0).let { it * it }, jamChance(SensorType.GRAVIMETRIC, strength, drones = listOf(drones)), 1e-9)
        // A module strength of zero and no modules leave only the drones, each counted by its
        // ecmStrength for the gravimetric sensor.
        val fraction = timeFractionJammed(SensorType.GRAVIMETRIC, strength, 1.0, emptyList(), { _, _ -> 0.0 }, listOf(drones)) { d, s ->
            d.ecmStrength[s]!!.value
        }
        // Each drone jams for a quarter of the time, so it contributes 0.25 / 11 (about 0.0227),
        // and two drones combine as 1 - (1 - 0.0227)², about 0.045.
        assertEquals(1 - (1 - 0.25 / 11).let { it * it }, fraction, 1e-9)
    }

    @Test
    fun fitSurvivesReload() = runBlocking {
        val fit = merlin()
        fit.blaster()
        fit.addDroneGroup(type("Hornet EC-300"), 2)
        // merlin created one stored fit, so single() finds its handle and fails if there is any
        // other.
        val handle = IxlavikContext.fits.handles.single()
        // A second storage opened on the same fits.json reads what the context's storage saved, as
        // a restart would.
        val storage = FitStorage(File(IxlavikContext.dataDir, "fits.json"), eveData) { SkillSet.NONE }
        val reloaded = storage.engineFitOf(storage.handleById(handle.fitId)!!)
        assertEquals("Antimatter Charge S", reloaded.modules.inSlot(HIGH, 0)!!.loadedCharge!!.type.name)
        assertEquals(2, reloaded.drones.all.single().size)
        // The next slot stays empty, so the reload places the module only in its own slot.
        assertNull(reloaded.modules.inSlot(HIGH, 1))
    }
}
