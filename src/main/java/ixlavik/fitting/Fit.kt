package ixlavik.fitting

import androidx.compose.runtime.*
import eve.data.*
import kotlin.math.exp
import kotlin.math.pow

/** Skill levels by which fits are computed. */
class SkillSet(val name: String, val levelOf: (skillName: String) -> Int) {
    override fun toString() = name

    companion object {
        /**
         * Gives 5 for every skill name, whatever it is.
         */
        val ALL_V = SkillSet("All Skills V") { 5 }
        val NONE = SkillSet("No Skills") { 0 }
        val builtIn = listOf(ALL_V, NONE)
    }
}

/**
 * A fitted ship, computed live: every property is recomputed from the item types, the modifiers of
 * everything fitted and the skill set after each change.
 */
class Fit(val eveData: EveData, shipType: ShipType, skillSet: SkillSet) {
    /** Called after every edit, e.g. to save the fit. */
    var onChanged: (Fit) -> Unit = {}

    /**
     * Declared before the inner parts, whose initializers read ship; declared after them it would
     * still be null there.
     */
    val ship = Ship(this, shipType)
    /**
     * Observable, so views follow a skill set change.
     */
    var skillSet by mutableStateOf(skillSet)
        private set

    inner class Modules {
        /**
         * Every list starts empty; resize and set give them their length.
         */
        private val slots = ModuleSlotType.entries.associateWith { mutableStateListOf<Module?>() }

        /** The modules of one slot kind, null for an empty slot, as many as the ship has slots. */
        fun slots(slotType: ModuleSlotType): List<Module?> = slots.getValue(slotType)

        /**
         * An index past the slot list gives null, the same as an empty slot.
         */
        fun inSlot(slotType: ModuleSlotType, index: Int) = slots(slotType).getOrNull(index)

        /** The fitted modules, high slots first. */
        val all: List<Module> get() = ModuleSlotType.entries.flatMap { slots(it).filterNotNull() }

        /**
         * With 3 slots cut to 2 and a module in the third, that list stays 3 long; an empty third
         * slot is removed.
         */
        internal fun resize() {
            for ((slotType, list) in slots) {
                val count = ship.slotCount(slotType)
                while (list.size < count) list.add(null)
                // Modules in slots that no longer exist stay, so the fit shows them as too many
                while (list.size > count && list.last() == null) list.removeAt(list.lastIndex)
            }
        }

        internal fun set(slotType: ModuleSlotType, index: Int, module: Module?) {
            val list = slots.getValue(slotType)
            // Setting past the end grows the list with empty slots, so modules placed before the
            // slot counts are known keep their index.
            while (list.size <= index) list.add(null)
            list[index] = module
        }
    }

    val modules = Modules()

    /** A fitting resource: how much of it the fitted items use and how much the ship has. */
    class Resource(val totalProperty: AttributeProperty<Double>, private val usedBy: () -> Double) {
        val total: Double get() = totalProperty.value
        val used: Double get() = usedBy()
        // Negative when the fitted items use more than the ship has.
        val available: Double get() = total - used
    }

    /**
     * >= compares by declaration order of Module.State.
     */
    private fun onlineModules() = modules.all.filter { it.state >= Module.State.ONLINE }

    inner class Fitting {
        val power = Resource(ship.propertyOrDefault("powerOutput")) { onlineModules().sumOf { it.powerNeed.value } }
        val cpu = Resource(ship.propertyOrDefault("cpuOutput")) { onlineModules().sumOf { it.cpuNeed.value } }
        /**
         * Calibration counts every module, online or not.
         */
        val calibration = Resource(ship.propertyOrDefault("upgradeCapacity")) { modules.all.sumOf { it.calibrationNeed.value } }
    }

    val fitting = Fitting()

    inner class Drones {
        val all = mutableStateListOf<DroneGroup>()
        val active get() = all.filter { it.active }
        // Bandwidth counts only active drones; capacity counts every drone in the bay.
        val bandwidth = Resource(ship.propertyOrDefault("droneBandwidth")) { active.sumOf { it.type.bandwidthUsed * it.size } }
        val capacity = Resource(ship.propertyOrDefault("droneCapacity")) { all.sumOf { it.type.volume * it.size } }
        // The Drones skill raises the ship's maxActiveDrones by one per level
        val activeCount = Resource(ship.propertyOrDefault("maxActiveDrones")) { active.sumOf { it.size }.toDouble() }
    }

    val drones = Drones()

    /** One layer of defense: its hit points and resonances (1 - resistance) for each damage type. */
    class Defense(val hp: AttributeProperty<Double>, val resonances: Map<DamageType, AttributeProperty<Double>>, val rechargeTime: AttributeProperty<Double>) {
        /** Effective hit points of [hp] under uniform damage of all four types. */
        fun toEhp(hp: Double) = hp / (resonances.values.sumOf { it.value } / resonances.size)
        // With 1000 hp and all four resonances 0.5, the effective hit points are 1000 / 0.5 =
        // 2000.
        val ehp get() = toEhp(hp.value)
    }

    inner class Defenses {
        private fun defense(hp: String, resonancePrefix: String, rechargeTime: String) = Defense(
            ship.propertyOrDefault(hp),
            DamageType.entries.associateWith {
                // Structure resonances have no prefix, so the name is the resonance name with its
                // first letter lowered.
                val name = if (resonancePrefix.isEmpty()) it.resonanceName.replaceFirstChar(Char::lowercase) else resonancePrefix + it.resonanceName
                // A missing resonance counts as 1.0, meaning no resistance.
                ship.propertyOrDefault(name, 1.0)
            },
            ship.propertyOrDefault(rechargeTime),
        )

        val shield = defense("shieldCapacity", "shield", "shieldRechargeRate")
        val armor = defense("armorHP", "armor", "armorRechargeRate")
        val structure = defense("hp", "", "structureRechargeRate")
        val ehp get() = shield.ehp + armor.ehp + structure.ehp
    }

    val defenses = Defenses()

    inner class Targeting {
        val scanResolution = ship.propertyOrDefault("scanResolution")
        val targetingRange = ship.propertyOrDefault("maxTargetRange")

        inner class Sensors {
            /** The ship's sensor type: the one it has the most strength in. */
            val type: SensorType get() = SensorType.entries.maxBy { ship.valueOf(it.strengthAttributeName) ?: 0.0 }
            val strength: AttributeProperty<Double> get() = ship.propertyOrDefault(type.strengthAttributeName)
        }

        val sensors = Sensors()
    }

    val targeting = Targeting()

    inner class Propulsion {
        val maxVelocity = ship.propertyOrDefault("maxVelocity")
        val speedLimit = ship.propertyOrDefault("speedLimit", -1.0)
    }

    val propulsion = Propulsion()

    inner class ElectronicWarfare {
        // Null when the ship lacks the attribute, unlike the others, which take a default.
        val sensorDampenerResistance: AttributeProperty<Double>? = ship.property("sensorDampenerResistance")
        val energyNeutralizationResistance = ship.propertyOrDefault("energyWarfareResistance", 1.0)
    }

    val electronicWarfare = ElectronicWarfare()

    val implants = mutableStateListOf<Implant>()
    val boosters = mutableStateListOf<Booster>()
    val environments = mutableStateListOf<Environment>()
    val subsystems = mutableStateListOf<Subsystem>()
    var tacticalMode: TacticalMode? by mutableStateOf(null)
        private set

    /**
     * Built from the constructor's skill set; useSkillSet replaces each entry.
     */
    private val skills = eveData.skillTypes.map { Skill(this, it, skillSet.levelOf(it.name)) }.toMutableList()

    // Editing; each operation recomputes the fit and reports the change

    private fun edit(block: () -> Unit) {
        // Change, then recompute, then notify, so the listener sees the recomputed fit.
        block()
        recompute()
        onChanged(this)
    }

    /** Fits [moduleType] into the slot, replacing what was there; returns the new module. */
    fun fitModule(slotType: ModuleSlotType, index: Int, moduleType: ModuleType, state: Module.State = Module.State.ACTIVE): Module {
        val module = Module(this, moduleType, slotType, index)
        // The asked state is capped, so a stored state the type cannot reach is lowered.
        module.state = state.coerceAtMost(maxStateOf(moduleType))
        edit { modules.set(slotType, index, module) }
        return module
    }

    fun removeModule(slotType: ModuleSlotType, index: Int) = edit { modules.set(slotType, index, null) }

    /** The highest state a module of this type can be in: modules without an active effect only go online. */
    fun maxStateOf(moduleType: ModuleType): Module.State = when {
        // Rigs only ever go online.
        moduleType.slot == ModuleSlotType.RIG -> Module.State.ONLINE
        moduleType.modifiers.any { it.state == EffectState.OVERLOAD } -> Module.State.OVERLOADED
        // A cycle time (duration or speed) marks a module that can be activated.
        moduleType.hasAttribute(eveData.attribute("duration")) || moduleType.hasAttribute(eveData.attribute("speed")) -> Module.State.ACTIVE
        else -> Module.State.ONLINE
    }

    fun setModuleState(module: Module, state: Module.State) = edit { module.state = state }

    fun setCharge(module: Module, chargeType: ChargeType?) = edit { module.loadedCharge = chargeType?.let { Charge(this, it, module) } }

    fun addDroneGroup(droneType: DroneType, size: Int, active: Boolean = true, index: Int = drones.all.size): DroneGroup {
        val group = DroneGroup(this, droneType, size, active)
        edit { drones.all.add(index, group) }
        return group
    }

    fun setDroneGroupSize(group: DroneGroup, size: Int) = edit { group.size = size }

    fun setDroneGroupActive(group: DroneGroup, active: Boolean) = edit { group.active = active }

    fun removeDroneGroup(group: DroneGroup) = edit { drones.all.remove(group) }

    /**
     * Keeps one item per slot, the new one replacing the old, and the list sorted by slot.
     */
    private fun <T : FitItem> replaceInSlot(items: MutableList<T>, item: T, slot: (T) -> Int): T {
        edit {
            items.removeAll { slot(it) == slot(item) }
            items.add(item)
            items.sortBy(slot)
        }
        return item
    }

    /** Adds the implant, replacing the one in its slot; returns the new implant. */
    fun addImplant(implantType: ImplantType, enabled: Boolean = true) = replaceInSlot(implants, Implant(this, implantType, enabled)) { it.type.slot }

    fun removeImplant(implant: Implant) = edit { implants.remove(implant) }

    fun setImplantEnabled(implant: Implant, enabled: Boolean) = edit { implant.enabled = enabled }

    /** Adds the booster, replacing the one in its slot; returns the new booster. */
    fun addBooster(boosterType: BoosterType, enabled: Boolean = true) = replaceInSlot(boosters, Booster(this, boosterType, enabled)) { it.type.slot }

    fun removeBooster(booster: Booster) = edit { boosters.remove(booster) }

    fun setBoosterEnabled(booster: Booster, enabled: Boolean) = edit { booster.enabled = enabled }

    fun addEnvironment(environmentType: EnvironmentType, index: Int = environments.size): Environment {
        val environment = Environment(this, environmentType)
        edit { environments.add(index, environment) }
        return environment
    }

    fun removeEnvironment(environment: Environment) = edit { environments.remove(environment) }

    /** Sets the subsystem of its kind; the ship's slot counts follow. */
    fun setSubsystem(subsystemType: SubsystemType) = edit {
        // One subsystem per kind, kept sorted by kind.
        subsystems.removeAll { it.type.kind == subsystemType.kind }
        subsystems.add(Subsystem(this, subsystemType))
        subsystems.sortBy { it.type.kind }
    }

    fun setTacticalMode(tacticalModeType: TacticalModeType?) = edit { tacticalMode = tacticalModeType?.let { TacticalMode(this, it) } }

    /**
     * onChanged is not called: the skill set is not part of the stored fit.
     */
    fun useSkillSet(skillSet: SkillSet) {
        this.skillSet = skillSet
        // Skills are replaced rather than changed in place.
        for (i in skills.indices) skills[i] = Skill(this, skills[i].type, skillSet.levelOf(skills[i].type.name))
        recompute()
    }

    // The computation

    private fun isApplied(source: FitItem, modifier: Modifier): Boolean {
        // Implants, boosters and items that have no state count as overloaded, so all their
        // modifiers apply; inactive drones and disabled implants or boosters apply none.
        val state = when (source) {
            is Module -> source.state
            is Charge -> source.module.state
            is DroneGroup -> if (source.active) Module.State.ACTIVE else return false
            is Implant -> if (source.enabled) Module.State.OVERLOADED else return false
            is Booster -> if (source.enabled) Module.State.OVERLOADED else return false
            else -> Module.State.OVERLOADED
        }
        // Passive modifiers always apply; charges follow the state of their module.
        return when (modifier.state) {
            EffectState.PASSIVE -> true
            EffectState.ONLINE -> state >= Module.State.ONLINE
            EffectState.ACTIVE -> state >= Module.State.ACTIVE
            EffectState.OVERLOAD -> state == Module.State.OVERLOADED
        }
    }

    private fun targetsOf(source: FitItem, modifier: Modifier): List<FitItem> {
        // A modifier's group may list several groups split by '/'; without a group it reaches
        // every item of the domain.
        fun FitItem.inGroup() = modifier.group?.split('/')?.contains(type.groupName) ?: true
        return when (modifier.domain) {
            ModifierDomain.SELF -> listOf(source)
            ModifierDomain.SHIP -> listOf(ship)
            ModifierDomain.MODULES -> modules.all.filter { it.inGroup() }
            ModifierDomain.CHARGES -> modules.all.mapNotNull { it.loadedCharge }.filter { it.inGroup() }
            ModifierDomain.DRONES -> drones.all.filter { it.inGroup() }
            // The item holding a charge, or the charge in a module
            ModifierDomain.OTHER -> listOfNotNull((source as? Charge)?.module ?: (source as? Module)?.loadedCharge)
            // Projected effects change the target's ship, not this fit
            ModifierDomain.TARGET -> emptyList()
        }
    }

    private class Application(val source: FitItem, val modifier: Modifier)

    private var affected by mutableStateOf(emptyMap<FitItem, Set<AttributeProperty<*>>>())

    /** The properties that the applied modifiers of [item] change, and those of [item] that skills change. */
    fun propertiesAffectedBy(item: FitItem): Set<AttributeProperty<*>> = affected[item].orEmpty()

    /** Recomputes every property of every item of the fit. */
    fun recompute() {
        /**
         * Sources are gathered in this order, which is the order of applications per attribute;
         * with assign operations the last one wins.
         */
        val charges = modules.all.mapNotNull { it.loadedCharge }
        val sources: List<FitItem> = listOf(ship) + subsystems + listOfNotNull(tacticalMode) + modules.all + charges +
            drones.all + implants + boosters + environments + skills
        /**
         * Keyed by target and attribute name, so value() finds everything that changes one
         * property.
         */
        val applications = HashMap<Pair<FitItem, String>, MutableList<Application>>()
        val affected = HashMap<FitItem, MutableSet<AttributeProperty<*>>>()
        for (source in sources) {
            for (modifier in source.type.modifiers) {
                if (!isApplied(source, modifier)) continue
                for (target in targetsOf(source, modifier)) {
                    applications.getOrPut(target to modifier.attribute) { mutableListOf() }.add(Application(source, modifier))
                    // A target lacking the attribute keeps the application but adds nothing to
                    // affected; value() gives null for it.
                    val property = target.properties[modifier.attribute] ?: continue
                    affected.getOrPut(source, ::HashSet) += property
                    // What a skill changes counts for the changed item too, so that the item can show it
                    if (source is Skill) affected.getOrPut(target, ::HashSet) += property
                }
            }
        }
        /**
         * Published before the values are computed.
         */
        this.affected = affected
        /**
         * Each property is computed at most once per recompute.
         */
        val computed = HashMap<AttributeProperty<*>, Double>()
        val inProgress = HashSet<AttributeProperty<*>>()

        fun value(item: FitItem, name: String): Double? {
            val property = item.properties[name] ?: return null
            computed[property]?.let { return it }
            // A modifier that (indirectly) depends on itself sees the base value
            if (!inProgress.add(property)) return property.base
            // Modifier values come from the source's own computed attributes, so they follow other
            // modifiers.
            val result = applyModifiers(property, applications[item to name].orEmpty()) { source, modifier ->
                val sourceValue = value(source, modifier.sourceAttribute) ?: return@applyModifiers null
                // A skill scales its modifiers by its level, and a modifier tied to a skill by
                // that skill's level in the skill set; e.g. 5 per level at level 4 gives 20.
                val level = when {
                    source is Skill -> source.level
                    modifier.skill != null -> skillSet.levelOf(modifier.skill!!)
                    else -> 1
                }
                sourceValue * level
            }
            inProgress.remove(property)
            computed[property] = result
            return result
        }

        // Slot counts first, as subsystems change them
        for (name in Ship.SLOT_ATTRIBUTES.values) value(ship, name)
        /**
         * Resized after the slot counts are computed and before other values are set.
         */
        modules.resize()
        for (item in sources)
            for ((name, property) in item.properties)
                /**
                 * A property that value() cannot find keeps its base value.
                 */
                property.doubleValue = value(item, name) ?: property.base
    }

    private fun applyModifiers(
        property: AttributeProperty<*>,
        applications: List<Application>,
        sourceValue: (FitItem, Modifier) -> Double?,
    ): Double {
        var result = property.base
        // Only modules and charges are penalized, and only on attributes marked
        // stacking-penalized; with no applications the attribute is not looked up.
        val penalized = applications.firstOrNull()?.let { eveData.attribute(property.name).isStackingPenalized } ?: false
        // Operations apply in the declaration order of ModifierOperation; reordering the enum
        // changes results.
        for (operation in ModifierOperation.entries) {
            val values = applications.filter { it.modifier.operation == operation }.mapNotNull { app ->
                sourceValue(app.source, app.modifier)?.let { it to (penalized && (app.source is Module || app.source is Charge)) }
            }
            if (values.isEmpty()) continue
            // Multiplicative changes as factors; the penalized ones get the stacking penalty, strongest first
            fun factor(value: Double) = when (operation) {
                ModifierOperation.PRE_MUL, ModifierOperation.POST_MUL -> value
                ModifierOperation.PRE_DIV, ModifierOperation.POST_DIV -> 1 / value
                // A POST_PERCENT of 10 gives a factor of 1.1.
                ModifierOperation.POST_PERCENT -> 1 + value / 100
                else -> 1.0
            }
            when (operation) {
                // The last assigned value wins; earlier ones are dropped.
                ModifierOperation.PRE_ASSIGN, ModifierOperation.POST_ASSIGN -> result = values.last().first
                ModifierOperation.MOD_ADD -> result += values.sumOf { it.first }
                ModifierOperation.MOD_SUB -> result -= values.sumOf { it.first }
                else -> {
                    // Unpenalized factors apply fully.
                    val (stacked, free) = values.map { factor(it.first) to it.second }.partition { it.second }
                    free.forEach { result *= it.first }
                    // Bonuses (> 1) and maluses (≤ 1) are penalized apart, each strongest first:
                    // bonuses from the largest, maluses from the smallest.
                    val (bonuses, maluses) = stacked.map { it.first }.partition { it > 1 }
                    for (list in listOf(bonuses.sortedDescending(), maluses.sorted()))
                        // The penalties run 1, 0.869, 0.571, 0.283; two penalized 1.1 factors give
                        // 1.1 × (1 + 0.1 × 0.869) ≈ 1.196.
                        list.forEachIndexed { i, f -> result *= 1 + (f - 1) * stackingPenalty(i) }
                }
            }
        }
        return result
    }
}

/** The stacking penalty of the [index]th (from 0) strongest of several penalized modifiers of one attribute. */
fun stackingPenalty(index: Int): Double = exp(-(index / 2.67).pow(2))
