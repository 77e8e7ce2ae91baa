package ixlavik

import androidx.compose.runtime.*
import eve.data.*
import ixlavik.fitting.*
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A saved fit, as the fit list and windows know it; one instance per fit. */
class FitHandle internal constructor(val fitId: Int, name: String, val shipTypeId: Int) {
    /**
     * Observable, so the fit list and window titles follow a rename; only FitStorage.rename sets
     * it, and it also updates the stored copy.
     */
    var name by mutableStateOf(name)
        internal set

    /** The ship's short name, which tells apart fits of the same name. */
    val shortName: String get() = IxlavikContext.eveData.shipType(shipTypeId).shortName()

    override fun toString() = "$name ($fitId)"
}

/**
 * A null chargeId means an empty module; the default lets entries saved without the field load.
 */
@Serializable
data class StoredModule(val slot: ModuleSlotType, val index: Int, val typeId: Int, val state: Module.State, val chargeId: Int? = null)

@Serializable
data class StoredDroneGroup(val typeId: Int, val size: Int, val active: Boolean)

@Serializable
data class StoredItem(val typeId: Int, val enabled: Boolean = true)

/** A fit as saved on disk. */
@Serializable
data class StoredFit(
    val id: Int,
    val name: String,
    val shipTypeId: Int,
    val modules: List<StoredModule> = emptyList(),
    val drones: List<StoredDroneGroup> = emptyList(),
    val implants: List<StoredItem> = emptyList(),
    val boosters: List<StoredItem> = emptyList(),
    val environments: List<Int> = emptyList(),
    val subsystems: List<Int> = emptyList(),
    val tacticalModeId: Int? = null,
) {
    /** Builds the engine fit; [onChanged] gets each change. */
    fun toFit(eveData: EveData, skillSet: SkillSet, onChanged: (Fit) -> Unit): Fit {
        val ship = eveData.shipType(shipTypeId)
        // Subsystems and the mode first: they decide the slot counts
        val fit = Fit(eveData, ship, skillSet).apply { recompute() }
        // An id missing from the data, or of another kind, makes the cast throw and the whole fit
        // fails to load.
        subsystems.forEach { fit.setSubsystem(eveData.typeById[it] as SubsystemType) }
        (tacticalModeId?.let { eveData.typeById[it] } ?: eveData.tacticalModeTypes(ship).values.minByOrNull { it.kind })
            ?.let { fit.setTacticalMode(it as TacticalModeType) }
        for (m in modules) {
            val module = fit.fitModule(m.slot, m.index, eveData.typeById[m.typeId] as ModuleType, m.state)
            // The charge is set only after its module is fitted, since setCharge needs that
            // module.
            m.chargeId?.let { fit.setCharge(module, eveData.typeById[it] as ChargeType) }
        }
        drones.forEach { fit.addDroneGroup(eveData.typeById[it.typeId] as DroneType, it.size, it.active) }
        implants.forEach { fit.addImplant(eveData.typeById[it.typeId] as ImplantType, it.enabled) }
        boosters.forEach { fit.addBooster(eveData.typeById[it.typeId] as BoosterType, it.enabled) }
        environments.forEach { fit.addEnvironment(eveData.typeById[it] as EnvironmentType) }
        // onChanged is set last, so the edits that rebuild the fit above do not save it again.
        return fit.also { it.onChanged = onChanged }
    }
}

/** The fit as it is to be saved. */
fun Fit.toStored(id: Int, name: String) = StoredFit(
    id = id,
    name = name,
    shipTypeId = ship.type.itemId,
    modules = modules.all.map { StoredModule(it.slotType, it.slotIndex, it.type.itemId, it.state, it.loadedCharge?.type?.itemId) },
    drones = drones.all.map { StoredDroneGroup(it.type.itemId, it.size, it.active) },
    implants = implants.map { StoredItem(it.type.itemId, it.enabled) },
    boosters = boosters.map { StoredItem(it.type.itemId, it.enabled) },
    environments = environments.map { it.type.itemId },
    subsystems = subsystems.map { it.type.itemId },
    tacticalModeId = tacticalMode?.type?.itemId,
)

/**
 * The saved fits, kept in `fits.json` in the data folder and saved after every change. Engine fits
 * are built on demand and cached.
 */
class FitStorage(private val file: File, private val eveData: EveData, private val skillSet: () -> SkillSet) {
    // Unknown keys are skipped on reading; defaults are written, so every field appears in the
    // file.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    // A LinkedHashMap keeps the file's order, which is creation order, and handles are listed in
    // that order.
    private val storedFits: MutableMap<Int, StoredFit> =
        if (file.exists()) json.decodeFromString<List<StoredFit>>(file.readText()).associateByTo(LinkedHashMap()) { it.id } else LinkedHashMap()
    // Only fits opened since start are here; the rest exist only as StoredFit.
    private val engineFits = mutableMapOf<Int, Fit>()

    // Not reused after a delete while the program runs, so nothing that kept an id meets another fit under it
    private var lastId = storedFits.keys.maxOrNull() ?: 0

    /** All saved fits, in the order they were created. */
    val handles = mutableStateListOf<FitHandle>().apply { storedFits.values.forEach { add(FitHandle(it.id, it.name, it.shipTypeId)) } }

    fun handleById(id: Int) = handles.firstOrNull { it.fitId == id }

    private fun save() {
        // parentFile is null for a bare file name; then there is no folder to create.
        file.parentFile?.mkdirs()
        // The whole list is rewritten on every save, whatever changed.
        file.writeText(json.encodeToString(storedFits.values.toList()))
    }

    /** The engine fit if it has been built already, else null. */
    fun loadedEngineFitOf(handle: FitHandle): Fit? = engineFits[handle.fitId]

    // Built once per fit; the change callback reads handle.name when called, so a later rename is
    // kept by later saves.
    suspend fun engineFitOf(handle: FitHandle): Fit = engineFits.getOrPut(handle.fitId) {
        // The skill set is read when the fit is built; setSkillSet updates fits that are already
        // built.
        storedFits.getValue(handle.fitId).toFit(eveData, skillSet()) { fit ->
            storedFits[handle.fitId] = fit.toStored(handle.fitId, handle.name)
            save()
        }
    }

    /** Saves a new fit, built from [storedFit] with a fresh id; returns its handle. */
    fun add(storedFit: StoredFit): FitHandle {
        // Ids start at 1 for empty storage and only grow.
        val id = ++lastId
        // The given id is always replaced, which is why create passes 0.
        storedFits[id] = storedFit.copy(id = id)
        save()
        return FitHandle(id, storedFit.name, storedFit.shipTypeId).also { handles.add(it) }
    }

    fun create(name: String, shipType: ShipType): FitHandle = add(StoredFit(0, name, shipType.itemId))

    // Copies the stored fit, which already holds every edit, since each edit saves.
    fun duplicate(handle: FitHandle, name: String = "${handle.name} copy"): FitHandle = add(storedFits.getValue(handle.fitId).copy(name = name))

    fun rename(handle: FitHandle, name: String) {
        handle.name = name
        // getValue throws for a handle that has been deleted.
        storedFits[handle.fitId] = storedFits.getValue(handle.fitId).copy(name = name)
        save()
    }

    // One save for the whole batch; windows showing these fits are not closed here.
    fun delete(handles: Collection<FitHandle>) {
        for (handle in handles) {
            storedFits.remove(handle.fitId)
            engineFits.remove(handle.fitId)
            this.handles.remove(handle)
        }
        save()
    }

    // Throws NoSuchElementException for a deleted handle.
    fun storedFitOf(handle: FitHandle): StoredFit = storedFits.getValue(handle.fitId)

    /** Recomputes the loaded fits with another skill set. */
    fun setSkillSet(skillSet: SkillSet) = engineFits.values.forEach { it.useSkillSet(skillSet) }
}
