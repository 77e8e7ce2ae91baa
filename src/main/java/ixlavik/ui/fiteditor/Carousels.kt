/*
 * Builds, for each kind of fitted item in the fit editor, the ordered list of alternative types
 * the user can cycle through, mostly wrapped in a Carousel and returned as a plain list for
 * drones. Each function takes candidates from IxlavikContext.eveData by variation group, market
 * group, ship or drone kind. It drops any the optional tournament rules reject, sorts them in an
 * order chosen for that item kind, and caches the result with remember, keyed on the inputs that
 * decide the list. Mutated modules and drones offer only themselves, and filterIf skips the rule
 * checks entirely when no rules are given.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isMiningDrone
import eve.data.typeid.isAbyssalStorm
import eve.data.typeid.isMetaliminalStorm
import eve.data.typeid.isWormhole

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.canDroneTypeBeFitted
import ixlavik.tournaments.TournamentRules
import ixlavik.utils.metaGroupOrder

/** Filters the collection with [predicate] only when [condition] holds; otherwise returns it as a list. */
private fun <T> Collection<T>.filterIf(condition: Boolean, predicate: (T) -> Boolean): List<T> =
    if (condition) filter(predicate) else if (this is List<T>) this else toList()

/**
 * Variants are sorted by metaGroupOrder rank, then meta level, power, CPU and capacitor need, with
 * missing values counted as 0 and item id as the last tiebreaker; a null rank sorts before any
 * number.
 */
@Composable
internal fun rememberModuleCarousel(
    moduleType: ModuleType,
    shipType: ShipType,
    tournamentRules: TournamentRules?,
): Carousel<ModuleType> =
    if (moduleType.mutation != null) {
        // A mutated module offers only itself, and this one-item carousel is rebuilt on every
        // recomposition rather than remembered.
        Carousel(listOf(moduleType))
    } else {
        val parentTypeId = moduleType.variationParentTypeId
        // Keying on the parent type id instead of the module type lets every variant of one group
        // share the cached list, so stepping through the carousel does not rebuild it.
        remember(parentTypeId, shipType, tournamentRules) {
            Carousel(IxlavikContext.eveData.moduleTypesByVariationParentTypeId(parentTypeId)
                .filterIf(tournamentRules != null) { tournamentRules!!.isModuleLegal(it, shipType) }
                .sortedWith(
                    compareBy<ModuleType>(
                        { metaGroupOrder[it.metaGroupId] },
                        { it.metaLevel ?: 0 },
                        { it.powerNeed ?: 0 },
                        { it.cpuNeed ?: 0 },
                        { it.capacitorNeed ?: 0 },
                        { it.itemId },
                    )
                ))
        }
    }

@Composable
internal fun rememberChargeCarousel(moduleType: ModuleType, tournamentRules: TournamentRules?): Carousel<ChargeType> =
    remember(moduleType, tournamentRules) {
        // No sort is applied, so the order is the group order from chargeGrouping, flattened,
        // minus any charges the rules reject.
        Carousel(
            chargeGrouping(moduleType).flatten()
                .filterIf(tournamentRules != null) { tournamentRules!!.isChargeLegal(moduleType, it) }
        )
    }

// Sort by meta level, then non-Integrated and non-Augmented first, then damage type and finally type id
private val STD_DRONE_CAROUSEL_ORDER = compareBy<DroneType>(
    { it.metaLevel ?: 0 },
    { it.name.contains("Integrated") },
    { it.name.contains("Augmented") },
    { it.primaryDamageType },
    { it.itemId },
)

@Composable
private fun rememberCarouselCombatDroneTypes(droneType: DroneType): List<DroneType> {
    // A drone with no market group has no siblings to offer, so the list holds only that drone and
    // nothing is remembered.
    val marketGroup = droneType.marketGroup ?: return listOf(droneType)
    return remember(marketGroup) {
        IxlavikContext.eveData.droneTypesByMarketGroup(marketGroup).sortedWith(STD_DRONE_CAROUSEL_ORDER)
    }
}

@Composable
private fun rememberCarouselDroneTypesByVariationParentTypeId(droneType: DroneType): List<DroneType> {
    val parentTypeId = droneType.variationParentTypeId
    return remember(parentTypeId) {
        IxlavikContext.eveData.droneTypesByVariationParentTypeId(parentTypeId).sortedWith(STD_DRONE_CAROUSEL_ORDER)
    }
}

@Composable
private fun rememberCarouselDroneTypesByKind(filter: EveData.(DroneType) -> Boolean): List<DroneType> =
    remember(filter) {
        // Scans every drone type with the kind predicate, then sorts by bandwidth and breaks ties
        // by meta level.
        IxlavikContext.eveData.droneTypes.filter { IxlavikContext.eveData.filter(it) }.sortedWith(
            compareBy<DroneType>({ it.bandwidthUsed }, { it.metaLevel ?: 0 })
        )
    }

@Composable
internal fun rememberCarouselDroneTypes(
    droneType: DroneType,
    fit: Fit,
    tournamentRules: TournamentRules?,
): List<DroneType> {
    // A mutated drone offers only itself.
    if (droneType.mutation != null) {
        return listOf(droneType)
    }
    val eveData = IxlavikContext.eveData
    val droneTypes = with(eveData) {
        // Combat drones are grouped by market group and mining drones by variation group. Any
        // other drone is grouped with all drones matching the first kind predicate it satisfies,
        // or offers only itself if none match.
        when {
            isCombatDrone(droneType) -> {
                rememberCarouselCombatDroneTypes(droneType)
            }
            isMiningDrone(droneType) -> {
                rememberCarouselDroneTypesByVariationParentTypeId(droneType)
            }
            else -> {
                // Order matters only for a drone matching several predicates: the earliest one in
                // this list decides its group.
                listOf(
                    EveData::isEcmDrone,
                    EveData::isEnergyNeutralizerDrone,
                    EveData::isStasisWebifyingDrone,
                    EveData::isTargetPainterDrone,
                    EveData::isSensorDampenerDrone,
                    EveData::isTrackingDisruptorDrone,
                    EveData::isShieldMaintenanceBot,
                    EveData::isArmorMaintenanceBot,
                    EveData::isHullMaintenanceBot,
                ).firstOrNull {
                    it(eveData, droneType)
                }?.let {
                    rememberCarouselDroneTypesByKind(it)
                } ?: listOf(droneType)
            }
        }
    }
    // The fit totals are read as plain numbers so they can key the remember below, which refilters
    // whenever bandwidth, capacity or active count changes.
    val totalBandwidth = fit.drones.bandwidth.total.toDouble()
    val totalCapacity = fit.drones.capacity.total.toInt()
    val activeCountAsInt = fit.drones.activeCount.total.toInt()
    return remember(
        droneType,
        droneTypes,
        totalBandwidth,
        totalCapacity,
        activeCountAsInt,
        tournamentRules,
    ) {
        // The result can omit the current drone type itself if it fails either check.
        droneTypes.filter {
            if (tournamentRules != null && !tournamentRules.isDroneLegal(it)) {
                return@filter false
            }
            return@filter canDroneTypeBeFitted(it, totalBandwidth, totalCapacity, activeCountAsInt)
        }
    }
}

@Composable
internal fun rememberImplantCarousel(
    implantType: ImplantType,
    tournamentRules: TournamentRules?,
): Carousel<ImplantType> {
    val parentTypeId = implantType.variationParentTypeId
    return remember(parentTypeId, tournamentRules) {
        // The three comparators are chained, so each later one only breaks ties left by the
        // earlier ones.
        val implantTypes = IxlavikContext.eveData.implantTypes.byVariationParentTypeId(parentTypeId)
            .filterIf(tournamentRules != null) {
                tournamentRules!!.isImplantLegal(it)
            }
            .sortedWith(
                IMPLANT_NUMBERS_COMPARATOR
                    .then(LEARNING_IMPLANTS_COMPARATOR)
                    .then(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR)
            )
        Carousel(implantTypes)
    }
}

@Composable
internal fun rememberBoosterCarousel(
    boosterType: BoosterType,
    tournamentRules: TournamentRules?,
): Carousel<BoosterType> {
    val parentTypeId = boosterType.variationParentTypeId
    return remember(parentTypeId, tournamentRules) {
        // Each attribute is paired with a flag choosing sort direction: true sorts ascending by
        // its value, false descending.
        val attributesOfInterest = with(IxlavikContext.eveData.attributes) {
            listOf(
                shieldBoostMultiplier to true,
                armorDamageAmountBonus to true,
                capacitorCapacityBonus to true,
                signatureRadiusBonus to false,
                trackingSpeedBonus to true,
                rangeSkillBonus to true,
                falloffBonus to true,
                aoeCloudSizeBonus to false,
                velocityBonus to true,
                damageMultiplierBonus to true,
            )
        }
        val boosterTypes = IxlavikContext.eveData.boosterTypesByVariationParentTypeId(parentTypeId)
            .filterIf(tournamentRules != null) { tournamentRules!!.isBoosterLegal(it) }
        // The first attribute in list order that every candidate booster has becomes the sort key.
        // With an empty candidate list all() holds trivially, so the first attribute is picked,
        // sorting nothing.
        val commonAttributeAndImportance =
            attributesOfInterest.firstOrNull { boosterTypes.all { b -> b.hasAttribute(it.first) } }
        Carousel(
            if (commonAttributeAndImportance == null) {
                boosterTypes.sortedWith(compareBy { it.name })
            } else {
                val (attribute, importance) = commonAttributeAndImportance
                // Multiplying by -1 reverses the order. For example, values 2 and 5 become -2 and
                // -5, so the booster with 5 comes first; equal values fall back to name order.
                val mult = if (importance) 1 else -1
                boosterTypes.sortedWith(
                    compareBy<BoosterType>(
                        { it.attributeValue(attribute) * mult },
                        BoosterType::name,
                    )
                )
            }
        )
    }
}

/** Returns a key used to sort environment types of the same variation group. */
private fun EnvironmentType.sortKey(): Comparable<*> =
    with(IxlavikContext.eveData) {
        // Each branch returns a different key type: a name, a Boolean, or a word from the name.
        when {
            isWormhole(this@sortKey) -> this@sortKey.name
            // false sorts before true, so names not starting with "Strong" precede those that do.
            isMetaliminalStorm(this@sortKey) -> this@sortKey.name.startsWith("Strong") // Regular comes first
            // Abyssal storms in a group are ordered by the last word of their names alone; for a
            // name "A B C" the key is "C".
            isAbyssalStorm(this@sortKey) -> this@sortKey.name.substringAfterLast(' ')
            else -> this@sortKey.name
        }
    }

@Composable
internal fun rememberEnvironmentCarousel(
    environmentType: EnvironmentType,
    tournamentRules: TournamentRules?,
): Carousel<EnvironmentType> {
    val parentTypeId = environmentType.variationParentTypeId
    return remember(parentTypeId, tournamentRules) {
        // Unless the rules report having environments, only the current environment is offered.
        // Otherwise every variant in its group is listed, with no legality filter.
        if (!tournamentRules.hasEnvironments()) {
            Carousel(listOf(environmentType))
        } else {
            val environmentTypes = IxlavikContext.eveData.environmentTypesByVariationParentTypeId(parentTypeId)
            Carousel(environmentTypes.sortedWith(
                compareBy<EnvironmentType>(
                    { it.sortKey() },
                    { it.itemId },
                )
            ))
        }
    }
}

@Composable
internal fun rememberTacticalModeCarousel(shipType: ShipType): Carousel<TacticalModeType> =
    remember(shipType) {
        // Tactical modes are ordered by their kind.
        Carousel(IxlavikContext.eveData.tacticalModeTypes(shipType).values.sortedBy { it.kind })
    }

@Composable
internal fun rememberSubsystemCarousel(
    shipType: ShipType,
    subsystemKind: SubsystemType.Kind,
): Carousel<SubsystemType> =
    remember(shipType, subsystemKind) {
        // Subsystems of the given kind for this ship are listed by ascending item id.
        Carousel(IxlavikContext.eveData.subsystemTypes(shipType)[subsystemKind].sortedWith(
            compareBy { it.itemId }
        ))
    }
