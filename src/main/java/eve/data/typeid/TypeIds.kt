/*
 * Predicates that classify drone, environment and module types by exact, case-sensitive comparison
 * of their group name with fixed EVE group names. A type whose group is spelled any other way
 * matches none of them. Most are extension functions on EveData; the last takes the data as a
 * parameter instead.
 */
package eve.data.typeid

import eve.data.*

// Kinds of items, told apart by their EVE group names.

fun EveData.isCombatDrone(droneType: DroneType) = droneType.groupName == "Combat Drone"

fun EveData.isMiningDrone(droneType: DroneType) = droneType.groupName == "Mining Drone"

fun EveData.isAbyssalStorm(environmentType: EnvironmentType) = environmentType.groupName == "Abyssal Weather"

fun EveData.isMetaliminalStorm(environmentType: EnvironmentType) = environmentType.groupName == "Metaliminal Storm"

fun EveData.isWormhole(environmentType: EnvironmentType) = environmentType.groupName == "Wormhole Effect"

/**
 * Built once and shared by every call of isTurretOrVortonProjector.
 */
private val TURRET_GROUPS = setOf("Energy Weapon", "Hybrid Weapon", "Projectile Weapon", "Precursor Weapon", "Vorton Projector")

fun EveData.isTurretOrVortonProjector(moduleType: ModuleType) = moduleType.groupName in TURRET_GROUPS

/**
 * True for any of the three group names, so the plain, ancillary and mutadaptive variants count
 * alike.
 */
fun EveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(moduleType: ModuleType) =
    moduleType.groupName in setOf("Remote Armor Repairer", "Ancillary Remote Armor Repairer", "Mutadaptive Remote Armor Repairer")

fun EveData.isRemoteCapacitorTransmitter(moduleType: ModuleType) = moduleType.groupName == "Remote Capacitor Transmitter"

/**
 * Either group matches; a type in any other group yields false.
 */
fun EveData.isRemoteShieldBoosterInclAncillary(moduleType: ModuleType) =
    moduleType.groupName == "Remote Shield Booster" || moduleType.groupName == "Ancillary Remote Shield Booster"

fun EveData.isRemoteStructureRepairer(moduleType: ModuleType) = moduleType.groupName == "Remote Hull Repairer"

fun isShieldBoosterInclAncillary(eveData: EveData, moduleType: ModuleType) =
    moduleType.groupName == "Shield Booster" || moduleType.groupName == "Ancillary Shield Booster"
