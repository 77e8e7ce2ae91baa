package ixlavik.fitting

import eve.data.DroneType
import eve.data.SensorType
import kotlin.math.pow

/**
 * The effect of [effect] at [distance]: whole within optimal range, then falling off as
 * 0.5^((distance - optimal) / falloff)^2. Items without ranges have the whole effect everywhere.
 */
fun ModuleOrDrone<*>.effectAtDistance(distance: Double, effect: () -> Double): Double {
    // Items without an optimal range have the whole effect at any distance.
    val optimal = optimalRange?.value ?: return effect()
    if (distance <= optimal) return effect()
    // With no or zero falloff, nothing is left past optimal.
    val falloff = falloffRange?.value?.takeIf { it > 0 } ?: return 0.0
    // At optimal + falloff the factor is 0.5; at optimal + 2 × falloff it is 0.5^4 = 0.0625.
    return effect() * 0.5.pow(((distance - optimal) / falloff).pow(2))
}

/**
 * A module without strength against this sensor type counts as 0, which never jams.
 */
private fun moduleEcmStrength(module: Module, sensorType: SensorType) = module.ecmStrength[sensorType]?.value ?: 0.0

private fun droneEcmStrength(droneGroup: DroneGroup, sensorType: SensorType) = droneGroup.ecmStrength[sensorType]?.value ?: 0.0

/** The chance that one jammer of [strength] jams a target. */
private fun singleJamChance(strength: Double, ecmResistance: Double, sensorStrength: Double) =
    (strength * ecmResistance / sensorStrength).coerceIn(0.0, 1.0)

/**
 * Each jammer with its chance to jam, and the fraction of its cycle that a jam lasts; each drone of a
 * group is one jammer.
 */
private fun jammers(
    sensorType: SensorType, sensorStrength: Double, ecmResistance: Double,
    modules: List<Module>, moduleStrength: (Module, SensorType) -> Double,
    drones: List<DroneGroup>, droneStrength: (DroneGroup, SensorType) -> Double,
): List<Pair<Double, Double>> {
    // No duration counts as jamming the whole cycle; a jam longer than its cycle is capped at 1. A
    // 5 s jam on a 20 s cycle gives 0.25.
    fun jamFraction(item: ModuleOrDrone<*>): Double {
        val cycle = item.valueOf("duration") ?: return 1.0
        return ((item.valueOf("ecmJamDuration") ?: cycle) / cycle).coerceAtMost(1.0)
    }
    // A group of 5 drones gives 5 independent jammers. Two jammers of chance 0.2 give a jam chance
    // of 1 − 0.8 × 0.8 = 0.36; with fraction 0.25, one gives 0.2 × 0.25 = 0.05 of the time.
    return modules.map { singleJamChance(moduleStrength(it, sensorType), ecmResistance, sensorStrength) to jamFraction(it) } +
        drones.flatMap { group ->
            List(group.size) { singleJamChance(droneStrength(group, sensorType), ecmResistance, sensorStrength) to jamFraction(group) }
        }
}

/**
 * The chance that at least one of the jammers jams a target of [sensorType] and [sensorStrength]:
 * 1 − Π(1 − min(1, strength × ecmResistance / sensorStrength)).
 */
fun jamChance(
    sensorType: SensorType,
    sensorStrength: Double,
    ecmResistance: Double = 1.0,
    modules: List<Module> = emptyList(),
    moduleStrength: (Module, SensorType) -> Double = ::moduleEcmStrength,
    drones: List<DroneGroup> = emptyList(),
    droneStrength: (DroneGroup, SensorType) -> Double = ::droneEcmStrength,
): Double = 1 - jammers(sensorType, sensorStrength, ecmResistance, modules, moduleStrength, drones, droneStrength)
    .fold(1.0) { notJammed, (chance, _) -> notJammed * (1 - chance) }

/** The chance that [modules] jam a ship with the sensors of [fit]. */
fun jamChance(fit: Fit, modules: List<Module>): Double = with(fit.targeting.sensors) {
    // A ship without ecmResistance counts as 1, leaving jammer strength unchanged.
    jamChance(type, strength.value, fit.ship.valueOf("ecmResistance") ?: 1.0, modules)
}

/**
 * The fraction of time a target is jammed: each jammer jams, with its chance, once per cycle for its
 * jam duration.
 */
fun timeFractionJammed(
    sensorType: SensorType,
    sensorStrength: Double,
    ecmResistance: Double,
    modules: List<Module>,
    moduleStrength: (Module, SensorType) -> Double,
    drones: List<DroneGroup>,
    droneStrength: (DroneGroup, SensorType) -> Double,
): Double = 1 - jammers(sensorType, sensorStrength, ecmResistance, modules, moduleStrength, drones, droneStrength)
    .fold(1.0) { notJammed, (chance, fraction) -> notJammed * (1 - chance * fraction) }

/** Whether one drone of [droneType] can be added given the fit's drone bandwidth, drone bay capacity and active drone count. */
fun canDroneTypeBeFitted(droneType: DroneType, totalBandwidth: Double, totalCapacity: Int, activeCount: Int): Boolean =
    droneType.bandwidthUsed <= totalBandwidth && droneType.volume <= totalCapacity && activeCount > 0
