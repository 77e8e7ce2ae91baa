package ixlavik.fitting

import androidx.compose.runtime.*
import eve.data.*
import kotlin.math.roundToInt

/**
 * One attribute of one fitted item; its value is recomputed by the fit after each change. There is
 * exactly one instance per item and attribute, so properties can be compared by identity.
 */
class AttributeProperty<T : Number> internal constructor(val name: String, internal val base: Double, private val convert: (Double) -> T) {
    /**
     * Compose state, so UI reading a value recomposes when the fit writes a new one; it starts at
     * the base value until the fit recomputes.
     */
    internal var doubleValue by mutableStateOf(base)
    /**
     * The conversion runs on every read, so an int property holding 2.6 reads as 3.
     */
    val value: T get() = convert(doubleValue)

    override fun toString() = "$name=$value"
}

/** Anything fitted that has attributes: the ship, modules, charges, drones, implants and so on. */
sealed class FitItem(val fit: Fit, type: EveItemType) {
    open val type: EveItemType = type

    /**
     * Uses the constructor parameter, not the overridable property, which a subclass has not set
     * yet while this initializer runs. The linked map keeps the type's attribute order.
     */
    internal val properties = type.attributeValues.entries.associateTo(LinkedHashMap<String, AttributeProperty<*>>()) { (attribute, value) ->
        attribute.name to AttributeProperty(attribute.name, value) { it }
    }

    /** The property of an attribute the item type has, null otherwise. */
    @Suppress("UNCHECKED_CAST")
    internal fun property(name: String) = properties[name] as AttributeProperty<Double>?

    /** The property of an attribute, with [default] as its base value when the item type doesn't have it. */
    @Suppress("UNCHECKED_CAST")
    internal fun propertyOrDefault(name: String, default: Double = 0.0) =
        properties.getOrPut(name) { AttributeProperty(name, default) { it } } as AttributeProperty<Double>

    /**
     * Created on first request, with the type's value or 0 as its base. Later requests return that
     * same instance.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun intProperty(name: String) =
        properties.getOrPut(name) { AttributeProperty(name, type.valueOf(name) ?: 0.0) { it.roundToInt() } } as AttributeProperty<Int>

    /** The value of an attribute, or null when the item doesn't have it. */
    fun valueOf(name: String): Double? = properties[name]?.doubleValue

    /** Cycle time in seconds, null when the item doesn't cycle. */
    protected val cycleSeconds get() = (valueOf("duration") ?: valueOf("speed"))?.div(1000)?.takeIf { it > 0 }

    /**
     * Null when there is no amount or no cycle; for example, 300 per cycle with a duration of 5000
     * ms gives 300 / 5 = 60 per second.
     */
    protected fun perSecond(amount: Double?) = amount?.let { a -> cycleSeconds?.let { a / it } }
}

class Ship(fit: Fit, override val type: ShipType) : FitItem(fit, type) {
    /**
     * Declaring these as vals adds the properties when the item is built, so valueOf finds them
     * even when the type lacks the attribute.
     */
    val signatureRadius = propertyOrDefault("signatureRadius")
    val remoteAssistanceEffectiveness = propertyOrDefault("remoteAssistanceImpedance", 1.0)
    /**
     * A default of 1.0 leaves incoming remote effects unscaled when the ship has no such
     * attribute.
     */
    val remoteRepairEffectiveness = propertyOrDefault("remoteRepairImpedance", 1.0)

    /** The number of slots of each kind, subsystems included. */
    fun slotCount(slotType: ModuleSlotType): Int = (valueOf(SLOT_ATTRIBUTES.getValue(slotType)) ?: 0.0).roundToInt()

    companion object {
        // slotCount uses getValue, so it throws for any slot type missing from this map.
        val SLOT_ATTRIBUTES = mapOf(
            ModuleSlotType.HIGH to "hiSlots", ModuleSlotType.MEDIUM to "medSlots",
            ModuleSlotType.LOW to "lowSlots", ModuleSlotType.RIG to "rigSlots",
        )
    }
}

/** A module or a drone group; both can jam, neutralize, repair and deal damage. */
sealed class ModuleOrDrone<T : EveItemType>(fit: Fit, type: T) : FitItem(fit, type) {
    /**
     * Rebuilt on every read. Sensor types the item has no strength for map to null.
     */
    val ecmStrength: Map<SensorType, AttributeProperty<Double>?> get() = SensorType.entries.associateWith { property(it.ecmStrengthAttributeName) }
    val optimalRange get() = property("maxRange")
    val falloffRange get() = property("falloff")
    // Typed with a star so that `property in affectedProperties` checks also work on a nullable result
    val damageMultiplier: AttributeProperty<*>? get() = property("damageMultiplier")
    val shieldHpBoosted get() = property("shieldBonus")
    val structureHpRepaired get() = property("structureDamageAmount")
    val signatureRadiusBonus get() = propertyOrDefault("signatureRadiusBonus")
    val trackingSpeedBonus = propertyOrDefault("trackingSpeedBonus")

    /** How many items deal the effect: 1 for a module, the group size for drones. */
    protected abstract val multiplicity: Int

    /** The charge whose damage is dealt, if any. */
    protected open val damageSource: FitItem get() = this

    /** Damage of one volley of all items, null when they deal no damage. */
    val volleyDamage: Double?
        get() {
            // Damage attributes come from the loaded charge when there is one; the multiplier
            // below is always this item's own.
            val damage = DamageType.entries.sumOf { damageSource.valueOf(it.attributeName) ?: 0.0 }
            // For example, 100 EM plus 50 thermal, multiplier 2, five drones gives 150 × 2 × 5 =
            // 1500. A total of 0 gives null, so non-damaging items also report no dps.
            return if (damage > 0) damage * (valueOf("damageMultiplier") ?: 1.0) * multiplicity else null
        }
    val dps: Double? get() = perSecond(volleyDamage)
    /**
     * Scaled by the group size before dividing by the cycle. Module's energyNeutralized always
     * creates this property, so a cycling module gets 0 here rather than null.
     */
    val energyNeutralizedPerSecond: Double? get() = perSecond(property("energyNeutralizerAmount")?.value?.times(multiplicity))
    val structureHpRepairedPerSecond: Double? get() = perSecond(structureHpRepaired?.value?.times(multiplicity))
    val shieldHpBoostedPerSecond: Double? get() = perSecond(shieldHpBoosted?.value?.times(multiplicity))
    val miningInfo: MiningInfo?
        get() = property("miningAmount")?.let {
            // Duration stays in milliseconds here, and 0 when the attribute is missing.
            MiningInfo(it.value * multiplicity, valueOf("duration") ?: 0.0, valueOf("miningWasteProbability") ?: 0.0, valueOf("miningWastedVolumeMultiplier") ?: 0.0)
        }
}

class Module internal constructor(fit: Fit, override val type: ModuleType, val slotType: ModuleSlotType, val slotIndex: Int) :
    ModuleOrDrone<ModuleType>(fit, type) {
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    /**
     * New modules start online, neither active nor offline.
     */
    var state by mutableStateOf(State.ONLINE)
        internal set
    var loadedCharge: Charge? by mutableStateOf(null)
        internal set

    override val multiplicity get() = 1
    override val damageSource: FitItem get() = loadedCharge ?: this

    val powerNeed = propertyOrDefault("power")
    val cpuNeed = propertyOrDefault("cpu")
    val calibrationNeed = propertyOrDefault("upgradeCost")
    val trackingSpeed = propertyOrDefault("trackingSpeed")
    val energyNeutralized = propertyOrDefault("energyNeutralizerAmount")
    val energyTransferred = propertyOrDefault("powerTransferAmount")
    /**
     * Never null from a missing attribute, because energyTransferred above already creates the
     * property with 0.
     */
    val energyTransferredPerSecond: Double? get() = perSecond(property("powerTransferAmount")?.value)
    val unchargedArmorHpRepaired get() = property("armorDamageAmount")
    val virusCoherence = propertyOrDefault("virusCoherence")
    val virusStrength = propertyOrDefault("virusStrength")
    val virusElementSlots = intProperty("virusElementSlots")
    val warpDisruptionStrength = intProperty("warpScrambleStrength")
    val literalDuration get() = property("duration")
    val falloffBonus = propertyOrDefault("falloffBonus")
    val explosionRadiusBonus = propertyOrDefault("aoeCloudSizeBonus")
    val explosionVelocityBonus = propertyOrDefault("aoeVelocityBonus")
    val scanResolutionBonus get() = property("scanResolutionBonus")
    val targetingRangeBonus = propertyOrDefault("maxTargetRangeBonus")
    val decloakTargetingDelay = propertyOrDefault("cloakingTargetingDelay")
    val maxTractorVelocity get() = property("maxTractorVelocity")
    val droneDamageBonus get() = property("droneDamageBonus")

    override fun toString() = "${type.name} ($state)"
}

class Charge internal constructor(fit: Fit, override val type: ChargeType, val module: Module) : FitItem(fit, type) {
    val missileVelocity get() = property("maxVelocity")
    val missileFlightTime get() = property("explosionDelay")
    val missileExplosionVelocity get() = property("aoeVelocity")
    val missileExplosionRadius get() = property("aoeCloudSize")
    val baseMaxScanDeviation get() = property("baseMaxScanDeviation")
    val baseScanSensorStrength get() = property("baseSensorStrength")
    val stasisWebificationStrength = propertyOrDefault("speedFactor")
}

class DroneGroup internal constructor(fit: Fit, override val type: DroneType, size: Int, active: Boolean) :
    ModuleOrDrone<DroneType>(fit, type) {
    var size by mutableStateOf(size)
        internal set
    var active by mutableStateOf(active)
        internal set

    /**
     * Reads the size state, so volley, dps and repair amounts follow changes to the group size.
     */
    override val multiplicity get() = size

    val shieldHp = propertyOrDefault("shieldCapacity")
    val activationDuration get() = property("duration")
    val miningAmount get() = property("miningAmount")
    val armorHpRepaired get() = property("armorDamageAmount")
    val mwdSpeed get() = property("maxVelocity")
    val scanResolutionBonus = propertyOrDefault("scanResolutionBonus")
    val speedFactorBonus = propertyOrDefault("speedFactor")
    val targetingRangeBonus = propertyOrDefault("maxTargetRangeBonus")
    /**
     * Already multiplied by the group size.
     */
    val totalVolleyDamage get() = volleyDamage
}

class Implant internal constructor(fit: Fit, override val type: ImplantType, enabled: Boolean) : FitItem(fit, type) {
    var enabled by mutableStateOf(enabled)
        internal set
}

class Booster internal constructor(fit: Fit, override val type: BoosterType, enabled: Boolean) : FitItem(fit, type) {
    var enabled by mutableStateOf(enabled)
        internal set
}

class Environment internal constructor(fit: Fit, override val type: EnvironmentType) : FitItem(fit, type)

class Subsystem internal constructor(fit: Fit, override val type: SubsystemType) : FitItem(fit, type)

class TacticalMode internal constructor(fit: Fit, override val type: TacticalModeType) : FitItem(fit, type)

/** A trained skill; its modifiers are scaled by its level. */
class Skill internal constructor(fit: Fit, override val type: SkillType, val level: Int) : FitItem(fit, type)
