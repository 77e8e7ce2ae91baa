package ixlavik.tournaments

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.IxlavikContext
import java.io.File
import kotlinx.serialization.Serializable

/** The rules of a tournament: what may be fitted and what ships cost. */
class TournamentRules(
    val shipCosts: Map<String, Int>,
    val illegalShips: Set<String>,
    val illegalItems: Set<String>,
    val hasEnvironments: Boolean,
) {
    fun isShipLegal(shipType: ShipType) = shipType.name !in illegalShips && shipType.name in shipCosts
    fun isModuleLegal(moduleType: ModuleType, shipType: ShipType) = moduleType.name !in illegalItems
    fun isChargeLegal(moduleType: ModuleType, chargeType: ChargeType) = chargeType.name !in illegalItems
    fun isDroneLegal(droneType: DroneType) = droneType.name !in illegalItems
    fun isImplantLegal(implantType: ImplantType) = implantType.name !in illegalItems
    fun isBoosterLegal(boosterType: BoosterType) = boosterType.name !in illegalItems

    /** The cost of each slot of [composition]: 0 for empty slots and inactive ships. */
    fun shipsCost(composition: Composition): List<Int> =
        composition.ships.map { ship -> if (ship == null || !ship.active) 0 else shipCosts[ship.shipType.name] ?: 0 }
}

class TournamentDescriptor(val name: String, val shortName: String, val rules: TournamentRules)

@Serializable
class StoredComposition(val comp_title: String, val ships: List<StoredCompositionShip?>, val note: String = "") {
    @Serializable
    class StoredCompositionShip(val shipTypeId: Int, val fitId: Int?, val active: Boolean)
}

class CompositionShip(val shipType: ShipType, val fitId: Int?, val active: Boolean)

class UtilitySummaryLine(val count: Int, val name: String, val summary: String)

class Composition(val name: String, val note: String, val ships: List<CompositionShip?>, val tournament: TournamentDescriptor) {
    suspend fun utilitiesSummaryLines(): List<UtilitySummaryLine> = emptyList()
}

/** The tournaments and their compositions, saved in [dir]. */
class Tournaments(private val dir: File) {
    val activeTournamentDescriptor: TournamentDescriptor?
        get() = currentTournamentDescriptor?.takeIf { IxlavikContext.settings.useTournamentRules.value }
    val activeRules: TournamentRules? get() = activeTournamentDescriptor?.rules
}

val builtInTournaments = emptyList<TournamentDescriptor>()

/** The tournament chosen in the settings, or null. */
val currentTournamentDescriptor: TournamentDescriptor?
    get() = builtInTournaments.firstOrNull { it.name == IxlavikContext.settings.tournamentName.value }

fun toggleUseCurrentTournamentRules() {
    IxlavikContext.settings.useTournamentRules.value = !IxlavikContext.settings.useTournamentRules.value
}
