/*
 * Checks the game data in the shared program context: lookups by id and name, type-id predicates,
 * implant orderings and number formatting. Every test reads the same eveData from IxlavikContext.
 * The type helper fetches a type by its exact name and casts it to the class the caller expects,
 * so a renamed or missing type fails inside getValue before any assertion runs.
 */
package eve.data

import eve.data.ordering.*
import eve.data.typeid.*
import ixlavik.IxlavikContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EveDataTest {
    private val eveData = IxlavikContext.eveData

    /**
     * The cast is unchecked, so a wrong T is not caught here; it surfaces only where the result is
     * used as that type.
     */
    private fun <T> type(name: String) = @Suppress("UNCHECKED_CAST") (eveData.typeByName.getValue(name) as T)

    @Test
    fun lookups() {
        assertEquals("Merlin", eveData.shipType(603).name)
        assertEquals(603, eveData.shipTypeOrNull("Merlin")!!.itemId)
        // Only an exact ship type name is found; a name with no ship type gives null rather than
        // throwing.
        assertNull(eveData.shipTypeOrNull("Merlin Navy Issue"))
        assertEquals("Caracal NI", eveData.shipTypeByName.getValue("Caracal Navy Issue").shortName())
        assertEquals(type<ModuleType>("Stasis Webifier I"), type<ModuleType>("Abyssal Stasis Webifier").mutation)
        // The expected order is Tech I, then Tech II, then the faction variant, so the order of
        // the result is checked as well as its contents.
        assertEquals(listOf("Light Neutron Blaster I", "Light Neutron Blaster II", "Federation Navy Light Neutron Blaster"),
            eveData.moduleTypesByVariationParentTypeId(562).map { it.name })
    }

    @Test
    fun typeIdPredicates() = with(eveData) {
        // Each predicate is checked on one name it must accept and one it must reject; the name is
        // the assertion message, so a failure shows which type was judged wrongly.
        fun check(predicate: (String) -> Boolean, yes: String, no: String) {
            assertTrue(yes, predicate(yes))
            assertFalse(no, predicate(no))
        }
        check({ isCombatDrone(type(it)) }, "Hornet I", "Mining Drone I")
        check({ isMiningDrone(type(it)) }, "Ice Harvesting Drone I", "Hornet EC-300")
        // The rejected names are near neighbours, such as another kind of storm or a wormhole
        // beacon, so each predicate must tell apart types that are close to each other.
        check({ isAbyssalStorm(type(it)) }, "Abyssal Electrical Storm Tier 1", "Metaliminal Electrical Storm")
        check({ isMetaliminalStorm(type(it)) }, "Strong Metaliminal Electrical Storm", "Pulsar Effect Beacon Class 1")
        check({ isWormhole(type(it)) }, "Pulsar Effect Beacon Class 2", "Abyssal Electrical Storm Tier 3")
        check({ isTurretOrVortonProjector(type(it)) }, "Small Vorton Projector I", "Light Missile Launcher I")
        check({ isRemoteArmorRepairerInclAncillaryAndMutadaptive(type(it)) }, "Small Ancillary Remote Armor Repairer", "Small Armor Repairer I")
        check({ isRemoteCapacitorTransmitter(type(it)) }, "Small Remote Capacitor Transmitter I", "Small Energy Neutralizer I")
        check({ isRemoteShieldBoosterInclAncillary(type(it)) }, "Small Remote Shield Booster I", "Small Shield Booster I")
        check({ isRemoteStructureRepairer(type(it)) }, "Small Remote Hull Repairer I", "Small Hull Repairer I")
        check({ isShieldBoosterInclAncillary(eveData, type(it)) }, "Small Ancillary Shield Booster", "Small Remote Shield Booster I")
        // kinds and drones are parallel lists: the drone at each index must be the only type in
        // droneTypes that the predicate at the same index accepts.
        val kinds = listOf(::isEcmDrone, ::isEnergyNeutralizerDrone, ::isStasisWebifyingDrone, ::isTargetPainterDrone, ::isSensorDampenerDrone,
            ::isTrackingDisruptorDrone, ::isShieldMaintenanceBot, ::isArmorMaintenanceBot, ::isHullMaintenanceBot)
        val drones = listOf("Hornet EC-300", "Acolyte EV-300", "Berserker SW-900", "Warrior TP-300", "Hobgoblin SD-300",
            "Acolyte TD-300", "Light Shield Maintenance Bot I", "Light Armor Maintenance Bot I", "Light Hull Maintenance Bot I")
        for ((i, kind) in kinds.withIndex())
            // Comparing with a one-element list checks both that the drone is found and that no
            // other drone type matches.
            assertEquals(listOf(drones[i]), droneTypes.filter { kind(it) }.map { it.name })
    }

    @Test
    fun implantComparators() {
        // The comparators are chained with then, so a later one only decides between implants that
        // the earlier ones rank equal.
        val comparator = IMPLANT_NUMBERS_COMPARATOR.then(LEARNING_IMPLANTS_COMPARATOR).then(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR)
        // The names are reversed before sorting, so the test cannot pass just because the sort
        // keeps an order that was already right; the expected order is the written one.
        fun sorted(vararg names: String) = names.reversed().map { type<ImplantType>(it) }.sortedWith(comparator).map { it.name }
        for (names in listOf(
            listOf("Zainou 'Deadeye' Small Hybrid Turret SH-601", "Zainou 'Deadeye' Small Hybrid Turret SH-603", "Zainou 'Deadeye' Small Hybrid Turret SH-605"),
            listOf("Ocular Filter - Basic", "Ocular Filter - Standard", "Ocular Filter - Improved"),
            listOf("Low-grade Crystal Alpha", "Mid-grade Crystal Alpha", "High-grade Crystal Alpha"),
        )) assertEquals(names, sorted(*names.toTypedArray()))
    }

    @Test
    fun formatting() {
        // Rounds to at most one decimal and drops trailing zeros: 12.34 gives 12.3, and 12.0 gives
        // 12 rather than 12.00.
        assertEquals("12.3", 12.34.toDecimalWithPrecisionAtMost(1))
        assertEquals("12", 12.0.toDecimalWithPrecisionAtMost(2))
        // The fraction is scaled by 100 first: 0.1234 becomes 12.34 and is shown as 12.3%, while
        // 1.0 becomes 100% with no decimal.
        assertEquals("12.3%", 0.1234.fractionAsPercentageWithPrecisionAtMost(1))
        assertEquals("100%", 1.0.fractionAsPercentageWithPrecisionAtMost(1))
        // Sensor strength is shown with one decimal: 22.46 rounds to 22.5.
        assertEquals("22.5", 22.46.asSensorStrength())
    }
}
