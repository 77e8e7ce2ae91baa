package eve.data

/**
 * The damage types, each with the attribute that holds its damage amount and the resonance attribute
 * prefix used by shield, armor and structure.
 */
enum class DamageType(val displayName: String, val attributeName: String, val resonanceName: String) {
    EM("EM", "emDamage", "EmDamageResonance"),
    THERMAL("Thermal", "thermalDamage", "ThermalDamageResonance"),
    KINETIC("Kinetic", "kineticDamage", "KineticDamageResonance"),
    EXPLOSIVE("Explosive", "explosiveDamage", "ExplosiveDamageResonance"),
}

/**
 * The sensor types, with the attributes of a ship's sensor strength and of an ECM module's jam
 * strength against that type.
 */
enum class SensorType(
    val displayName: String,
    val shortDisplayName: String,
    val strengthAttributeName: String,
    val ecmStrengthAttributeName: String,
) {
    RADAR("Radar", "Radar", "scanRadarStrength", "scanRadarStrengthBonus"),
    LADAR("Ladar", "Ladar", "scanLadarStrength", "scanLadarStrengthBonus"),
    MAGNETOMETRIC("Magnetometric", "Magn.", "scanMagnetometricStrength", "scanMagnetometricStrengthBonus"),
    GRAVIMETRIC("Gravimetric", "Grav.", "scanGravimetricStrength", "scanGravimetricStrengthBonus");

    /**
     * Shown in text as its display name.
     */
    override fun toString() = displayName
}

/** An item attribute; penalized attributes get the stacking penalty when several modifiers change them. */
class Attribute(val name: String, val isStackingPenalized: Boolean) {
    override fun toString() = name
}

/** A node of the market tree; [types] holds the items of a leaf group. */
class MarketGroup(val id: Int, val name: String, val iconId: Int?, val parent: MarketGroup?) {
    val children = mutableListOf<MarketGroup>()
    val types = mutableListOf<EveItemType>()
    /**
     * A group counts as a leaf while no child record has named it as parent.
     */
    val isLeaf get() = children.isEmpty()
}

/** When an effect applies: always, while its item is online, while it is active, or while it is overloaded. */
enum class EffectState { PASSIVE, ONLINE, ACTIVE, OVERLOAD }

/** Which items a modifier changes; OTHER is the module that holds a charge, or the charge in a module. */
enum class ModifierDomain { SELF, SHIP, MODULES, CHARGES, DRONES, OTHER, TARGET }

/** How a modifier's value combines with the attribute's value, in the order EVE applies them. */
enum class ModifierOperation { PRE_ASSIGN, PRE_MUL, PRE_DIV, MOD_ADD, MOD_SUB, POST_MUL, POST_DIV, POST_PERCENT, POST_ASSIGN }

/**
 * Changes [attribute] of the items in [domain] (only those of the '/'-separated groups in [group], when given) by the value of
 * [sourceAttribute] on the modifying item, scaled by the level of [skill] when given.
 */
class Modifier(
    val state: EffectState,
    val domain: ModifierDomain,
    val group: String?,
    val attribute: String,
    val operation: ModifierOperation,
    val sourceAttribute: String,
    val skill: String?,
)

/** Everything the data file says of one item type. */
class ItemData(
    val itemId: Int,
    val name: String,
    val groupName: String,
    val marketGroup: MarketGroup?,
    val iconId: Int?,
    val variationParentTypeId: Int?,
    val metaGroupId: Int,
    val attributeValues: Map<Attribute, Double>,
    val strings: Map<String, String>,
    val modifiers: List<Modifier>,
)

/**
 * Sealed, so a when over the kinds parsed by EveData is exhaustive.
 */
sealed class EveItemType(data: ItemData) {
    val itemId = data.itemId
    val name = data.name
    val groupName = data.groupName
    val marketGroup = data.marketGroup
    val iconId = data.iconId
    val metaGroupId = data.metaGroupId
    val attributeValues = data.attributeValues
    val strings = data.strings
    val modifiers = data.modifiers

    /** Types without variations are their own variation parent. */
    val variationParentTypeId: Int = data.variationParentTypeId ?: itemId

    /** Ships and drones show a rendering of the item rather than an icon. */
    open val isIconRendering: Boolean get() = false

    /**
     * The fractional part is dropped.
     */
    val metaLevel: Int? get() = valueOf("metaLevel")?.toInt()

    /**
     * Compares Attribute by identity, so the instance must come from EveData.attribute.
     */
    fun hasAttribute(attribute: Attribute) = attribute in attributeValues

    /**
     * Throws when the type lacks the attribute.
     */
    fun attributeValue(attribute: Attribute): Double = attributeValues.getValue(attribute)

    /**
     * Looks up by name; null when the type has no value for it.
     */
    fun valueOf(attributeName: String): Double? = attributeValues.entries.firstOrNull { it.key.name == attributeName }?.value

    override fun toString() = name
}

class ShipType(data: ItemData) : EveItemType(data) {
    override val isIconRendering get() = true

    /** The short name the data file gives (e.g. "Caracal NI" for "Caracal Navy Issue"), else the name. */
    fun shortName(): String = strings["shortName"] ?: name
}

class ModuleType(data: ItemData, val slot: ModuleSlotType) : EveItemType(data) {
    /** The base type of a mutated (abyssal) module, null for a regular one. */
    var mutation: ModuleType? = null
        /**
         * Only code in this module sets it, when EveData loads.
         */
        internal set
    /**
     * A module without the attribute needs none.
     */
    val powerNeed: Double get() = valueOf("power") ?: 0.0
    val cpuNeed: Double get() = valueOf("cpu") ?: 0.0
    val capacitorNeed: Double get() = valueOf("capacitorNeed") ?: 0.0

    /** The charge groups this module loads, empty when it takes no charges. */
    val chargeGroups: List<String> get() = strings["charges"]?.split('/') ?: emptyList()
}

/**
 * displayName is matched against the record kind ignoring case, so renaming one breaks parsing.
 */
enum class ModuleSlotType(val displayName: String) { HIGH("High"), MEDIUM("Medium"), LOW("Low"), RIG("Rig") }

class ChargeType(data: ItemData) : EveItemType(data)

/**
 * A drone with 10 EM and 12 Kinetic damage has KINETIC as primary damage; on a tie the earlier
 * enum entry wins.
 */
class DroneType(data: ItemData) : EveItemType(data) {
    override val isIconRendering get() = true
    var mutation: DroneType? = null
        internal set
    val bandwidthUsed: Double get() = valueOf("droneBandwidthUsed") ?: 0.0
    val volume: Double get() = valueOf("volume") ?: 0.0

    /** The damage type it deals most of, null for a drone that deals no damage. */
    val primaryDamageType: DamageType?
        get() = DamageType.entries.filter { (valueOf(it.attributeName) ?: 0.0) > 0 }.maxByOrNull { valueOf(it.attributeName)!! }
}

class ImplantType(data: ItemData) : EveItemType(data) {
    /**
     * Throws for an implant without implantness.
     */
    val slot: Int get() = valueOf("implantness")!!.toInt()
}

class BoosterType(data: ItemData) : EveItemType(data) {
    val slot: Int get() = valueOf("boosterness")!!.toInt()
}

class EnvironmentType(data: ItemData) : EveItemType(data)

class SubsystemType(data: ItemData) : EveItemType(data) {
    enum class Kind(val displayName: String) { CORE("Core"), DEFENSIVE("Defensive"), OFFENSIVE("Offensive"), PROPULSION("Propulsion") }

    /**
     * The first kind in enum order whose name the group name starts with; throws when none does.
     */
    val kind: Kind get() = Kind.entries.first { groupName.startsWith(it.displayName) }
    val shipTypeId: Int get() = valueOf("fitsToShipType")!!.toInt()
}

class TacticalModeType(data: ItemData) : EveItemType(data) {
    enum class Kind { DEFENSE, SHARPSHOOTER, PROPULSION }

    /**
     * The first kind in enum order found in the name, ignoring case; throws when none is.
     */
    val kind: Kind get() = Kind.entries.first { name.contains(it.name, ignoreCase = true) }
    val shipTypeId: Int get() = valueOf("fitsToShipType")!!.toInt()
}

class SkillType(data: ItemData) : EveItemType(data)

/** What a mining module or drone extracts in one cycle. */
class MiningInfo(val amount: Double, val duration: Double, val residueProbability: Double, val residueMultiplier: Double) {
    /**
     * duration is in milliseconds: 1000 over 60000 ms gives 16.67 a second.
     */
    val amountPerSecond get() = amount / (duration / 1000)
    /**
     * The expected residue rate: 16.67 with probability 0.5 and multiplier 2 gives 16.67 a second.
     */
    val residuePerSecond get() = amountPerSecond * residueProbability * residueMultiplier
}
