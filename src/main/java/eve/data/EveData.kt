/*
 * Reads the program's static item data from a line-based text file into lookup maps and typed
 * lists. EveData's init block walks the lines once and fills meta groups, the market tree, named
 * attributes and item types in file order. A second pass then puts each type into its market group
 * and links each mutated module or drone to its base type. The property initializers after init
 * run later because they come later in the class body, and they derive the by-id, by-name and
 * per-kind views from the finished list.
 */
package eve.data

/** The booster attributes that the booster carousel orders by. */
class Attributes(byName: Map<String, Attribute>) {
    /**
     * A name missing from the map gets a new non-stacking Attribute that isn't stored anywhere.
     * Attribute compares by identity, so no type holds that instance, and hasAttribute with it is
     * false.
     */
    private val attribute = { name: String -> byName[name] ?: Attribute(name, false) }
    /**
     * Each property is resolved once, when EveData builds Attributes after all lines are parsed.
     */
    val shieldBoostMultiplier = attribute("shieldBoostMultiplier")
    val armorDamageAmountBonus = attribute("armorDamageAmountBonus")
    val capacitorCapacityBonus = attribute("capacitorCapacityBonus")
    val signatureRadiusBonus = attribute("signatureRadiusBonus")
    val trackingSpeedBonus = attribute("trackingSpeedBonus")
    val rangeSkillBonus = attribute("rangeSkillBonus")
    val falloffBonus = attribute("falloffBonus")
    val aoeCloudSizeBonus = attribute("aoeCloudSizeBonus")
    val velocityBonus = attribute("velocityBonus")
    val damageMultiplierBonus = attribute("damageMultiplierBonus")
}

/** The implant types, with their variation groups. */
class ImplantTypes(types: List<ImplantType>) : List<ImplantType> by types {
    /**
     * Grouped once, when the object is built. Every type is at least in the group of its own id,
     * because variationParentTypeId falls back to itemId.
     */
    private val byParent = types.groupBy { it.variationParentTypeId }
    /**
     * An unknown parent id gives an empty list.
     */
    fun byVariationParentTypeId(parentTypeId: Int): List<ImplantType> = byParent[parentTypeId].orEmpty()
}

/** A value for each entry of an enum. */
class ValueByEnum<K : Enum<K>, V>(private val values: Map<K, V>, private val default: V) {
    /**
     * A key missing from the map, or mapped to null, gives default.
     */
    operator fun get(key: K): V = values[key] ?: default
}

/**
 * The static EVE data: item types, attributes, meta groups and the market tree, read from the data
 * file (one record a line, fields separated by ';'):
 * - `attr;name[;stacking]`, `meta;id;name`, `market;id;parentId;iconId;name`
 * - `KIND;id;name;group;marketGroupId;iconId;variationParentId;metaGroupId;attributes;modifiers`, where KIND is ship,
 *   high, medium, low, rig, charge, drone, implant, booster, environment, subsystem, mode or skill; attributes are
 *   `name=value` pairs separated by ',' (non-numeric values are strings); modifiers are separated by '|', each
 *   `state:domain[(group)]:attribute:operation:sourceAttribute[:skill]`.
 */
class EveData(lines: Sequence<String>) {
    val metaGroupNames = mutableMapOf<Int, String>()
    /**
     * A market record looks up its parent here, so a parent's line must come before its children's
     * lines; otherwise the child becomes a root.
     */
    val marketGroups = mutableMapOf<Int, MarketGroup>()
    /**
     * Holds the attributes declared by attr records plus every name first met in a type's
     * attribute list through attribute().
     */
    private val attributeByName = mutableMapOf<String, Attribute>()
    /**
     * In file order; the lookups after init are built from this list.
     */
    val types = mutableListOf<EveItemType>()

    init {
        for (line in lines) {
            if (line.isBlank() || line.startsWith("#")) continue
            // Fields are split on every ';', so no field may contain one.
            val f = line.split(';')
            // A first field other than attr, meta or market is read as a type record, and
            // parseType throws on an unknown kind.
            when (f[0]) {
                "attr" -> attributeByName[f[1]] = Attribute(f[1], f.getOrNull(2) == "stacking")
                "meta" -> metaGroupNames[f[1].toInt()] = f[2]
                "market" -> marketGroups[f[1].toInt()] = MarketGroup(f[1].toInt(), f[4], f[3].toIntOrNull(), marketGroups[f[2].toIntOrNull()])
                    .also { it.parent?.children?.add(it) }
                else -> types += parseType(f)
            }
        }
        // Runs after all types exist, so a mutated type can name a base type that appears later in
        // the file.
        for (type in types) {
            // Types without a market group stay out of the tree.
            type.marketGroup?.types?.add(type)
            // The numeric mutation attribute holds the base type's id; for example, mutation=1234
            // links to type 1234. first throws if no type has that id, and the cast throws if the
            // base is of another kind.
            type.valueOf("mutation")?.toInt()?.let { baseId ->
                when (type) {
                    is ModuleType -> type.mutation = types.first { it.itemId == baseId } as ModuleType
                    is DroneType -> type.mutation = types.first { it.itemId == baseId } as DroneType
                    else -> {}
                }
            }
        }
    }

    /**
     * Requires at least 9 fields; field 9, the modifiers, may be absent.
     */
    private fun parseType(f: List<String>): EveItemType {
        val values = mutableMapOf<Attribute, Double>()
        val strings = mutableMapOf<String, String>()
        // The blank filter drops the empty piece that an empty field or a trailing comma yields.
        for (pair in f[8].split(',').filter { it.isNotBlank() }) {
            // Limit 2 keeps any '=' inside a string value; a pair without '=' throws on
            // destructuring.
            val (key, value) = pair.split('=', limit = 2)
            // For example, cpu=25 stores 25.0 under the cpu Attribute, while charges=A/B goes to
            // strings. The assignment makes let return Unit, so a numeric value never also reaches
            // strings.
            value.toDoubleOrNull()?.let { values[attribute(key)] = it } ?: strings.put(key, value)
        }
        val modifiers = f.getOrElse(9) { "" }.split('|').filter { it.isNotBlank() }.map { text ->
            val m = text.split(':')
            // For example, modules(A/B) gives domain MODULES and group "A/B", while plain ship
            // gives group null. State, domain and operation are upper-cased to enum names, so
            // post_percent gives POST_PERCENT; an unknown name throws.
            val domain = m[1].substringBefore('(')
            Modifier(
                state = EffectState.valueOf(m[0].uppercase()),
                domain = ModifierDomain.valueOf(domain.uppercase()),
                group = m[1].substringAfter('(', "").removeSuffix(")").ifEmpty { null },
                attribute = m[2],
                operation = ModifierOperation.valueOf(m[3].uppercase()),
                sourceAttribute = m[4],
                skill = m.getOrNull(5),
            )
        }
        // A missing or non-numeric market group, icon or variation parent becomes null, and
        // metaGroupId defaults to 1.
        val data = ItemData(f[1].toInt(), f[2], f[3], marketGroups[f[4].toIntOrNull()], f[5].toIntOrNull(), f[6].toIntOrNull(), f[7].toIntOrNull() ?: 1,
            values, strings, modifiers)
        // The slot kinds match ModuleSlotType display names case-insensitively, so medium gives
        // MEDIUM.
        return when (f[0]) {
            "ship" -> ShipType(data)
            "high", "medium", "low", "rig" -> ModuleType(data, ModuleSlotType.entries.first { it.displayName.equals(f[0], ignoreCase = true) })
            "charge" -> ChargeType(data)
            "drone" -> DroneType(data)
            "implant" -> ImplantType(data)
            "booster" -> BoosterType(data)
            "environment" -> EnvironmentType(data)
            "subsystem" -> SubsystemType(data)
            "mode" -> TacticalModeType(data)
            "skill" -> SkillType(data)
            else -> error("Unknown record kind ${f[0]}")
        }
    }

    /**
     * Returns the same instance for a name on every call, which matters because Attribute compares
     * by identity. An attr record replaces the map entry, so types read before that record keep
     * the earlier instance.
     */
    fun attribute(name: String): Attribute = attributeByName.getOrPut(name) { Attribute(name, false) }

    /**
     * Built after init, so it sees both declared attributes and those first met in types.
     */
    val attributes = Attributes(attributeByName)
    /**
     * With duplicate ids or names, the later type in the file wins.
     */
    val typeById: Map<Int, EveItemType> = types.associateBy { it.itemId }
    val typeByName: Map<String, EveItemType> = types.associateBy { it.name }
    val shipTypes = types.filterIsInstance<ShipType>()
    val shipTypeByName: Map<String, ShipType> = shipTypes.associateBy { it.name }
    val moduleTypes = types.filterIsInstance<ModuleType>()
    val chargeTypes = types.filterIsInstance<ChargeType>()
    val droneTypes = types.filterIsInstance<DroneType>()
    val implantTypes = ImplantTypes(types.filterIsInstance<ImplantType>())
    val boosterTypes = types.filterIsInstance<BoosterType>()
    val environmentTypes = types.filterIsInstance<EnvironmentType>()
    val skillTypes = types.filterIsInstance<SkillType>()

    /**
     * Throws if the id is unknown or isn't a ship, because the cast fails on null or on another
     * kind.
     */
    fun shipType(id: Int): ShipType = typeById[id] as ShipType

    fun shipTypeOrNull(name: String): ShipType? = shipTypeByName[name]

    /**
     * These filters scan the whole list on each call, unlike ImplantTypes, which groups once.
     */
    fun moduleTypesByVariationParentTypeId(parentTypeId: Int) = moduleTypes.filter { it.variationParentTypeId == parentTypeId }

    fun droneTypesByVariationParentTypeId(parentTypeId: Int) = droneTypes.filter { it.variationParentTypeId == parentTypeId }

    fun droneTypesByMarketGroup(marketGroup: MarketGroup) = droneTypes.filter { it.marketGroup == marketGroup }

    fun boosterTypesByVariationParentTypeId(parentTypeId: Int) = boosterTypes.filter { it.variationParentTypeId == parentTypeId }

    fun environmentTypesByVariationParentTypeId(parentTypeId: Int) = environmentTypes.filter { it.variationParentTypeId == parentTypeId }

    /**
     * A mode's ship is its fitsToShipType value, and its kind comes from its name; if two modes
     * share a kind, the later one wins.
     */
    fun tacticalModeTypes(shipType: ShipType): Map<TacticalModeType.Kind, TacticalModeType> =
        types.filterIsInstance<TacticalModeType>().filter { it.shipTypeId == shipType.itemId }.associateBy { it.kind }

    /**
     * A kind without subsystems yields an empty list through the ValueByEnum default.
     */
    fun subsystemTypes(shipType: ShipType): ValueByEnum<SubsystemType.Kind, List<SubsystemType>> =
        ValueByEnum(types.filterIsInstance<SubsystemType>().filter { it.shipTypeId == shipType.itemId }.groupBy { it.kind }, emptyList())

    /** The charges that [moduleType] can load: those of its charge groups, of its charge size if it has one. */
    fun chargesFor(moduleType: ModuleType): List<ChargeType> {
        // Sizes are compared as exact Doubles, and a charge without chargeSize never matches a
        // module that has one.
        val size = moduleType.valueOf("chargeSize")
        return chargeTypes.filter { it.groupName in moduleType.chargeGroups && (size == null || it.valueOf("chargeSize") == size) }
    }

    /** The drone kinds that are neither combat nor mining drones; each kind swaps only with its own kind. */
    fun isEcmDrone(droneType: DroneType) = droneType.groupName == "Electronic Warfare Drone" && droneType.valueOf("scanRadarStrengthBonus") != null
    /**
     * Neutralizer and webifying drones are told apart by group alone. The electronic warfare kinds
     * share one group and are told apart by which bonus attribute they carry.
     */
    fun isEnergyNeutralizerDrone(droneType: DroneType) = droneType.groupName == "Energy Neutralizer Drone"
    fun isStasisWebifyingDrone(droneType: DroneType) = droneType.groupName == "Stasis Webifying Drone"
    fun isTargetPainterDrone(droneType: DroneType) = droneType.groupName == "Electronic Warfare Drone" && droneType.valueOf("signatureRadiusBonus") != null
    fun isSensorDampenerDrone(droneType: DroneType) = droneType.groupName == "Electronic Warfare Drone" && droneType.valueOf("maxTargetRangeBonus") != null
    fun isTrackingDisruptorDrone(droneType: DroneType) = droneType.groupName == "Electronic Warfare Drone" && droneType.valueOf("trackingSpeedBonus") != null
    /**
     * Logistic drones are split the same way by their repair attribute, so a drone carrying two of
     * these attributes passes both checks.
     */
    fun isShieldMaintenanceBot(droneType: DroneType) = droneType.groupName == "Logistic Drone" && droneType.valueOf("shieldBonus") != null
    fun isArmorMaintenanceBot(droneType: DroneType) = droneType.groupName == "Logistic Drone" && droneType.valueOf("armorDamageAmount") != null
    fun isHullMaintenanceBot(droneType: DroneType) = droneType.groupName == "Logistic Drone" && droneType.valueOf("structureDamageAmount") != null

    /**
     * Throws if the resource isn't on the classpath; the lines are read lazily while init runs.
     */
    companion object {
        /** Loads the data file shipped with the program. */
        fun load() = EveData(EveData::class.java.getResourceAsStream("/eve-data.txt")!!.bufferedReader().lineSequence())
    }
}
