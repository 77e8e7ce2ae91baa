/*
 * Defines the fit editor's rows and how each reads and writes the fit as undoable actions, along
 * with carousel stepping, the warnings analysis and the undo scopes. Fit.editorRows lists the rows
 * in display order. Each row turns a choose, remove, toggle, load or resize into an EditAction
 * built by Part. A Part holds the value before the edit and the value after it, so performing
 * writes the new value and reverting writes the old one back.
 * ExceptionCatchingCompositeUndoRedoScope wraps a composite's actions, so one that throws is
 * reverted before its exception goes on.
 */
package ixlavik.ui.fiteditor

import eve.data.*
import ixlavik.IxlavikContext
import ixlavik.fitting.*
import ixlavik.tournaments.TournamentRules
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue.CompositeUndoRedoScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal typealias EditAction = UndoRedoAction<FitEditorUndoRedoContext>

/** A part of a fit read and written as values, so undo restores it though edits replace its items. */
internal class Part<T>(val read: Fit.() -> T, val write: Fit.(T) -> Unit) {
    // The old value is read when the action is built, and the new one is computed from it.
    // Reverting writes that old value back, whatever the part held when the action ran.
    fun edit(fit: Fit, change: (T) -> T): EditAction {
        val old = fit.read()
        val new = change(old)
        return object : EditAction {
            context(FitEditorUndoRedoContext) override suspend fun perform() = fit.write(new)
            context(FitEditorUndoRedoContext) override suspend fun revert() = fit.write(old)
        }
    }
}

/**
 * A module held by value (type, state, charge), so it can be fitted again after the module object
 * is gone.
 */
internal data class ModuleSpec(val type: ModuleType, val state: Module.State, val charge: ChargeType?)

/**
 * A list item held by value: size counts drones and is 1 otherwise, and on is the active or
 * enabled flag.
 */
internal data class ItemSpec(val type: EveItemType, val size: Int = 1, val on: Boolean = true)

/** A row of the editor, shown under [section]; [toggle] cycles the state or switches the item on and off. */
internal sealed class EditorRow(val section: String) {
    abstract fun item(fit: Fit): FitItem?
    abstract fun choices(fit: Fit): List<EveItemType>
    abstract fun choose(fit: Fit, type: EveItemType): EditAction
    /**
     * Null means the row can't do this, and performing null does nothing.
     */
    open fun remove(fit: Fit): EditAction? = null
    open fun toggle(fit: Fit): EditAction? = null
}

/**
 * The index counts slots of one type and can reach past the ship's slot count when more modules
 * are fitted.
 */
internal class SlotRow(private val slot: ModuleSlotType, private val index: Int) : EditorRow("${slot.displayName} slots") {
    /**
     * Null stands for an empty slot. Writing null removes the module; any other spec fits the
     * module anew and then loads its charge.
     */
    private val part = Part({ modules.inSlot(slot, index)?.run { ModuleSpec(type, state, loadedCharge?.type) } }) {
        if (it == null) removeModule(slot, index) else setCharge(fitModule(slot, index, it.type, it.state), it.charge)
    }

    override fun item(fit: Fit) = fit.modules.inSlot(slot, index)
    override fun choices(fit: Fit) = fit.eveData.moduleTypes.filter { it.slot == slot }

    // A swapped module keeps its state, and its charge if it can load it
    override fun choose(fit: Fit, type: EveItemType) = part.edit(fit) {
        // On an empty slot, the new module starts ACTIVE with no charge.
        ModuleSpec(type as ModuleType, it?.state ?: Module.State.ACTIVE, it?.charge?.takeIf { c -> c in fit.eveData.chargesFor(type) })
    }

    /**
     * Only the charge changes; on an empty slot the spec stays null.
     */
    fun load(fit: Fit, charge: ChargeType?) = part.edit(fit) { it?.copy(charge = charge) }
    override fun remove(fit: Fit) = part.edit(fit) { null }
    override fun toggle(fit: Fit) = part.edit(fit) {
        // Cycles through the states up to the module's highest allowed one and then wraps. With a
        // maximum of ordinal 2, ordinal 1 goes to 2, and 2 goes to (2 + 1) % 3 = 0.
        it?.copy(state = Module.State.entries[(it.state.ordinal + 1) % (fit.maxStateOf(it.type).ordinal + 1)])
    }
}

/** The item lists of a fit, each edited as a whole. */
internal enum class ListKind(val title: String, val items: Fit.() -> List<FitItem>, val choices: EveData.() -> List<EveItemType>) {
    DRONES("Drones", { drones.all }, { droneTypes }),
    IMPLANTS("Implants", { implants }, { implantTypes }),
    BOOSTERS("Boosters", { boosters }, { boosterTypes }),
    ENVIRONMENTS("Environments", { environments }, { environmentTypes });

    /**
     * Reads the whole list as specs in order, so a revert rebuilds it with the same order, sizes
     * and flags.
     */
    val part = Part({
        items().map {
            when (it) {
                is DroneGroup -> ItemSpec(it.type, it.size, it.active)
                is Implant -> ItemSpec(it.type, on = it.enabled)
                is Booster -> ItemSpec(it.type, on = it.enabled)
                else -> ItemSpec(it.type)
            }
        }
    }) { specs ->
        for (item in items().toList()) when (item) {
            is DroneGroup -> removeDroneGroup(item)
            is Implant -> removeImplant(item)
            is Booster -> removeBooster(item)
            else -> removeEnvironment(item as Environment)
        }
        // Every current item was removed first, iterating a copy because removing changes the
        // list. So each list edit replaces all items of its kind with new ones. Environments are
        // added by type only.
        for ((type, size, on) in specs) when (type) {
            is DroneType -> addDroneGroup(type, size, on)
            is ImplantType -> addImplant(type, on)
            is BoosterType -> addBooster(type, on)
            else -> addEnvironment(type as EnvironmentType)
        }
    }
}

/** A row of a [ListKind]; the one after the last item adds one. */
internal class ListRow(val kind: ListKind, private val index: Int) : EditorRow(kind.title) {
    /**
     * The row one past the last item has no item; choosing on it adds one.
     */
    override fun item(fit: Fit) = fit.(kind.items)().getOrNull(index)
    override fun choices(fit: Fit) = fit.eveData.(kind.choices)()

    /**
     * Edits the spec at index in a copy of the whole list and writes the list back.
     */
    private fun edit(fit: Fit, change: (ItemSpec?) -> ItemSpec?) = kind.part.edit(fit) { specs ->
        specs.toMutableList().apply {
            val spec = change(getOrNull(index))
            // A null result removes the item; an index equal to the size appends, which is how the
            // adding row works.
            if (spec == null) removeAt(index) else if (index < size) set(index, spec) else add(spec)
        }
    }

    // New drones come as many as the free bandwidth and active drone count allow
    override fun choose(fit: Fit, type: EveItemType) = edit(fit) {
        // A replaced item keeps its size and flag. Example for a new drone group: with 5 free
        // active drones and 25 free bandwidth for a type using 10, min(5, 2.5) = 2.5 is truncated
        // to 2. With nothing free, it still adds 1.
        it?.copy(type = type) ?: ItemSpec(type, if (type !is DroneType) 1 else with(fit.drones) {
            minOf(activeCount.available, bandwidth.available / type.bandwidthUsed).toInt().coerceAtLeast(1)
        })
    }

    override fun remove(fit: Fit) = edit(fit) { null }
    /**
     * Environments have no on or off state, so their rows don't toggle.
     */
    override fun toggle(fit: Fit) = if (kind == ListKind.ENVIRONMENTS) null else edit(fit) { it?.copy(on = !it.on) }
    /**
     * A drone group never goes below 1 this way; removing it takes remove.
     */
    fun resize(fit: Fit, delta: Int) = edit(fit) { it?.copy(size = (it.size + delta).coerceAtLeast(1)) }
}

internal class SingleRow(section: String, val get: Fit.() -> FitItem?, val types: List<EveItemType>, val set: Fit.(EveItemType) -> Unit) :
    EditorRow(section) {
    override fun item(fit: Fit) = fit.get()
    override fun choices(fit: Fit) = types
    /**
     * The part is just the item's type, and writing null does nothing, so these rows can be
     * changed but not emptied.
     */
    override fun choose(fit: Fit, type: EveItemType) = Part({ get()?.type }) { it?.let { set(it) } }.edit(fit) { type }
}

/**
 * Rows come in display order: tactical mode, subsystems, module slots, then the lists. The editor
 * finds rows only by their index here.
 */
internal fun Fit.editorRows(): List<EditorRow> = buildList {
    val modes = eveData.tacticalModeTypes(ship.type).values.toList()
    // Only ships with tactical modes get this row.
    if (modes.isNotEmpty()) add(SingleRow("Tactical mode", { tacticalMode }, modes) { setTacticalMode(it as TacticalModeType) })
    for (kind in SubsystemType.Kind.entries) {
        val types = eveData.subsystemTypes(ship.type)[kind]
        if (types.isNotEmpty())
            // One row per subsystem kind the ship offers, all under one heading.
            add(SingleRow("Subsystems", { subsystems.firstOrNull { it.type.kind == kind } }, types) { setSubsystem(it as SubsystemType) })
    }
    // Takes the larger of the ship's slot count and the fitted slot list, so modules beyond the
    // ship's slots still get rows.
    for (slot in ModuleSlotType.entries) repeat(maxOf(ship.slotCount(slot), modules.slots(slot).size)) { add(SlotRow(slot, it)) }
    // Each list gets one row more than its items: the row that adds one.
    for (kind in ListKind.entries) repeat(kind.items(this@editorRows).size + 1) { add(ListRow(kind, it)) }
}

/** The items that Left and Right step through, wrapping around; from an item not in it, they go to the first or last. */
class Carousel<out T>(val items: List<T>) {
    /**
     * An empty carousel returns the item unchanged. Steps wrap with mod: with 3 items, step 1 from
     * index 2 gives 0, and step -1 from index 0 gives -1 mod 3 = 2. An item not in the list starts
     * from -1 or 0, so it lands on the first or last item.
     */
    fun next(item: @UnsafeVariance T?, step: Int): T? = if (items.isEmpty()) item
        else items[((items.indexOf(item).takeIf { it >= 0 } ?: if (step > 0) -1 else 0) + step).mod(items.size)]
}

/** The charges [moduleType] can load, grouped by charge group. */
fun chargeGrouping(moduleType: ModuleType): List<List<ChargeType>> =
    IxlavikContext.eveData.chargesFor(moduleType).groupBy { it.groupName }.values.toList()

/**
 * The editor starts with Pending and shows warnings only from a Result.
 */
sealed interface FitAnalysis {
    data object Pending : FitAnalysis
    class Result(val warnings: List<String>) : FitAnalysis
}

/** Resources over their totals, too many modules, charges that don't fit and items the rules forbid. */
suspend fun warnings(fit: Fit, scope: CoroutineScope, tournamentRules: TournamentRules?): List<String> = buildList {
    // Numbers show at most one decimal.
    fun Double.text() = toDecimalWithPrecisionAtMost(1)
    for ((name, r) in listOf("CPU" to fit.fitting.cpu, "Powergrid" to fit.fitting.power, "Calibration" to fit.fitting.calibration,
        "Drone bandwidth" to fit.drones.bandwidth, "Drone bay" to fit.drones.capacity, "Active drones" to fit.drones.activeCount))
        // Only strict over-use is reported; using exactly the total gives no warning.
        if (r.used > r.total) add("$name: ${r.used.text()} of ${r.total.text()} used")
    for (slot in ModuleSlotType.entries) {
        // Modules at slot positions at or past the ship's slot count are extra; empty positions
        // there don't count.
        val extra = fit.modules.slots(slot).drop(fit.ship.slotCount(slot)).count { it != null }
        if (extra > 0) add("$extra ${slot.displayName.lowercase()} slot modules too many")
    }
    for (module in fit.modules.all) module.loadedCharge?.type?.let {
        if (it !in fit.eveData.chargesFor(module.type)) add("${it.name} doesn't fit ${module.type.name}")
    }
    // Throws if the analysis was cancelled, before the rules checks run.
    scope.ensureActive()
    // Without tournament rules there is nothing more to check.
    val rules = tournamentRules ?: return@buildList
    // distinct makes each disallowed type a single warning, even when several fitted items share
    // it. All environments are flagged when the rules allow none.
    val ship = fit.ship.type
    (listOfNotNull(ship.takeUnless { rules.isShipLegal(it) }) +
        fit.modules.all.filterNot { rules.isModuleLegal(it.type, ship) }.map { it.type } +
        fit.modules.all.mapNotNull { m -> m.loadedCharge?.type?.takeUnless { rules.isChargeLegal(m.type, it) } } +
        fit.drones.all.map { it.type }.filterNot(rules::isDroneLegal) +
        fit.implants.map { it.type }.filterNot(rules::isImplantLegal) +
        fit.boosters.map { it.type }.filterNot(rules::isBoosterLegal) +
        fit.environments.map { it.type }.takeUnless { rules.hasEnvironments }.orEmpty()
    ).distinct().forEach { add("${it.name} is not allowed by the tournament rules") }
}

/**
 * No rules means environments are allowed.
 */
fun TournamentRules?.hasEnvironments(): Boolean = this?.hasEnvironments ?: true

interface FitEditorSelectionModel {
    fun selectIndex(index: Int)
}

interface FitEditorUndoRedoContext {
    val selectionModel: FitEditorSelectionModel
}

interface FitEditorUndoRedoQueue {
    fun performAndAppend(action: UndoRedoAction<in FitEditorUndoRedoContext>, restoreSelection: Boolean = true)
    fun performAndAppendComposite(restoreSelection: Boolean = true, block: suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit)
    fun append(action: UndoRedoAction<in FitEditorUndoRedoContext>, restoreSelection: Boolean = true)
}

/**
 * Wraps one action as a composite block that performs and appends it.
 */
internal fun PerformAndAppendBlock(action: UndoRedoAction<in FitEditorUndoRedoContext>): suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit =
    { performAndAppend(action) }

internal fun RestoringSelectionBlock(
    queue: FitEditorUndoRedoQueueImpl,
    restoreSelection: Boolean,
    block: suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit,
): suspend CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit = {
    if (restoreSelection) performAndAppend(queue.restoreSelectionAction())
    queue.exceptionCatchingCompositeUndoRedoScope(this).block()
}

/** An action that throws is reverted before the exception goes on, so what it changed before failing is undone. */
class ExceptionCatchingCompositeUndoRedoScope<C>(private val delegate: CompositeUndoRedoScope<C>) : CompositeUndoRedoScope<C> {
    override suspend fun performAndAppend(action: UndoRedoAction<C>) = delegate.performAndAppend(object : UndoRedoAction<C> {
        // Reverting a failed perform undoes what it wrote before throwing; the exception is then
        // rethrown, so the caller still sees the failure.
        context(C) override suspend fun perform() = try {
            action.perform()
        } catch (e: Throwable) {
            action.revert()
            throw e
        }

        context(C) override suspend fun revert() = action.revert()
    })
}
