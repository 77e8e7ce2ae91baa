package ixlavik.tournaments

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import eve.data.*
import ixlavik.IxlavikContext
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A tournament's rules: ship costs (unlisted ships are illegal), illegal items by name or group, and whether environments are allowed. */
class TournamentRules(
    private val shipCosts: Map<String, Int>,
    private val illegalItems: Set<String>,
    val hasEnvironments: Boolean,
) {
    /**
     * An item is illegal when either its exact name or its group name is listed.
     */
    private fun isLegal(type: EveItemType) = type.name !in illegalItems && type.groupName !in illegalItems

    /**
     * Ships are legal only by being priced; illegalItems is not checked for them.
     */
    fun isShipLegal(shipType: ShipType) = shipType.name in shipCosts
    fun isModuleLegal(moduleType: ModuleType, shipType: ShipType) = isLegal(moduleType)
    fun isChargeLegal(moduleType: ModuleType, chargeType: ChargeType) = isLegal(chargeType)
    fun isDroneLegal(droneType: DroneType) = isLegal(droneType)
    fun isImplantLegal(implantType: ImplantType) = isLegal(implantType)
    fun isBoosterLegal(boosterType: BoosterType) = isLegal(boosterType)

    /** The cost of each slot of [composition]: 0 for empty slots, inactive and illegal ships. */
    fun shipsCost(composition: Composition): List<Int> =
        composition.ships.map { ship -> if (ship == null || !ship.active) 0 else shipCosts[ship.shipType.name] ?: 0 }
}

/**
 * shortName names the saved file and keys the in-memory cache, so it must differ between
 * tournaments.
 */
class TournamentDescriptor(val name: String, val shortName: String, val rules: TournamentRules)

/** A composition as saved; a null ship is an empty slot. */
@Serializable
data class StoredComposition(@SerialName("comp_title") val name: String, val ships: List<StoredCompositionShip?>, val note: String = "") {
    @Serializable
    data class StoredCompositionShip(val shipTypeId: Int, val fitId: Int?, val active: Boolean)
}

/** A ship of a composition, with the id of its saved fit, if any. */
class CompositionShip(val shipType: ShipType, val fitId: Int?, val active: Boolean) {
    val fitHandle get() = fitId?.let { IxlavikContext.fits.handleById(it) }
}

/** A utility module kind of a composition: its module count and the ships carrying it. */
class UtilitySummaryLine(val count: Int, val name: String, val summary: String)

// The utility module groups; ancillary remote repairers count with the plain ones
private val UtilityGroups = setOf(
    "Stasis Web", "Warp Scrambler", "Energy Neutralizer", "ECM", "Sensor Dampener", "Target Painter",
    "Remote Armor Repairer", "Remote Shield Booster", "Remote Hull Repairer", "Remote Capacitor Transmitter",
)

class Composition(val name: String, val note: String, val ships: List<CompositionShip?>, val tournament: TournamentDescriptor) {
    constructor(stored: StoredComposition, tournament: TournamentDescriptor) : this(
        stored.name,
        stored.note,
        stored.ships.map { it?.let { CompositionShip(IxlavikContext.eveData.shipType(it.shipTypeId), it.fitId, it.active) } },
        tournament,
    )

    /** The utility modules of the active ships' fits, by kind. */
    suspend fun utilitiesSummaryLines(): List<UtilitySummaryLine> {
        // One entry per module, so a ship with two webifiers appears twice
        val carriers = linkedMapOf<String, MutableList<CompositionShip>>()
        for (ship in ships) {
            // Skips empty slots, inactive ships and ships with no saved fit.
            val handle = ship?.takeIf { it.active }?.fitHandle ?: continue
            for (module in IxlavikContext.fits.engineFitOf(handle).modules.all)
                // "Ancillary Remote Armor Repairer" counts as "Remote Armor Repairer". Groups
                // outside UtilityGroups are dropped.
                module.type.groupName.removePrefix("Ancillary ").takeIf { it in UtilityGroups }?.let { carriers.getOrPut(it) { mutableListOf() }.add(ship) }
        }
        // Kinds keep the order they were first met. Two webs on a Rifter plus one on a Merlin give
        // count 3 and "Rifter, Merlin".
        return carriers.map { (kind, ships) -> UtilitySummaryLine(ships.size, kind, ships.distinct().joinToString { it.shipType.name }) }
    }
}

/** The compositions of each tournament, saved as one JSON file per tournament in [dir]. */
class Tournaments(private val dir: File) {
    /**
     * Each tournament's file is read once; later outside changes to it are not seen.
     */
    private val compositions = mutableMapOf<String, SnapshotStateList<StoredComposition>>()

    private fun fileOf(tournament: TournamentDescriptor) = File(dir, "${tournament.shortName}.json")

    /**
     * A missing file gives an empty list. Malformed JSON throws from decodeFromString.
     */
    fun compositionsOf(tournament: TournamentDescriptor): List<StoredComposition> = compositions.getOrPut(tournament.shortName) {
        val file = fileOf(tournament)
        (if (file.exists()) Json.decodeFromString<List<StoredComposition>>(file.readText()) else emptyList()).toMutableStateList()
    }

    /** Edits the compositions of [tournament] and saves them. */
    fun update(tournament: TournamentDescriptor, edit: MutableList<StoredComposition>.() -> Unit) {
        // The cast holds because the cache only stores SnapshotStateLists. Edits apply to the
        // cached list, so observers see them even if saving fails.
        val list = (compositionsOf(tournament) as MutableList).apply(edit)
        dir.mkdirs()
        // Writes the whole list, replacing the previous file contents.
        fileOf(tournament).writeText(Json.encodeToString(list.toList()))
    }

    val activeTournamentDescriptor: TournamentDescriptor?
        get() = currentTournamentDescriptor?.takeIf { IxlavikContext.settings.useTournamentRules.value }
    val activeRules: TournamentRules? get() = activeTournamentDescriptor?.rules
}

/**
 * Costs are keyed by exact ship name; any ship not listed is illegal in that tournament.
 */
val builtInTournaments = listOf(
    TournamentDescriptor(
        "Alliance Tournament", "AT",
        TournamentRules(
            mapOf("Rifter" to 3, "Merlin" to 3, "Incursus" to 3, "Jackdaw" to 8, "Vexor" to 10, "Caracal Navy Issue" to 13, "Loki" to 20),
            setOf("Cloaking Device", "Interdiction Sphere Launcher", "Abyssal Stasis Webifier"),
            hasEnvironments = false,
        ),
    ),
    TournamentDescriptor(
        "Frigate Brawl", "FB",
        TournamentRules(mapOf("Rifter" to 1, "Merlin" to 1, "Incursus" to 1), setOf("Ancillary Shield Booster"), hasEnvironments = true),
    ),
)

/** The tournament chosen in the settings, or null. */
val currentTournamentDescriptor: TournamentDescriptor?
    get() = builtInTournaments.firstOrNull { it.name == IxlavikContext.settings.tournamentName.value }

fun toggleUseCurrentTournamentRules() {
    // Only flips the switch; the chosen tournament name is kept.
    IxlavikContext.settings.useTournamentRules.value = !IxlavikContext.settings.useTournamentRules.value
}
