/*
 * Lists what a fitted item does as "name: value" text lines. For a module or drone group,
 * moduleEffects or droneEffects compute values for its kind, some as labelled pairs and some as
 * named properties. affectable computes a fixed list of fit-wide properties and keeps only those
 * the item affects. effectsOf joins the two lists, dropping kind values that are null, zero or
 * NaN. It then formats each number with at most two decimals and removes repeated lines.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import eve.data.DamageType
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.fitting.*
import ixlavik.ui.fiteditor.effectcolumn.*

// What a module or drone group does by its kind (a property, or a labelled value)
@Composable
private fun moduleEffects(f: Fit, m: Module) = listOf(
    "DPS" to TOTAL_DPS_PROPERTY(f, m),
    "Volley" to TOTAL_VOLLEY_DAMAGE_PROPERTY(f, m),
    ENERGY_NEUTRALIZED_PROPERTY(f, m),
    "Neutralized/s" to ENERGY_NEUTRALIZED_PER_SECOND_PROPERTY(f, m),
    ENERGY_TRANSFERRED_PROPERTY(f, m),
    "Transferred/s" to ENERGY_TRANSFERRED_PER_SECOND_PROPERTY(f, m),
    "Hull repaired" to STRUCTURE_HP_REPAIRED_PER_ACTIVATION(f, m),
    "Hull HP/s" to STRUCTURE_HP_REPAIR_RATE(f, m),
    "Hull EHP/s" to STRUCTURE_EHP_REPAIR_RATE(f, m),
    "Jam chance" to JAM_CHANCE(f, m),
    "Mined m3/s" to MINING_INFO_PROPERTY(f, m)?.amountPerSecond,
    "Residue m3/s" to MINING_RESIDUE_PROPERTY(f, m)?.residuePerSecond,
    VirusCoherenceProperty(f, m),
    VirusStrengthProperty(f, m),
    VirusElementSlotsProperty(f, m),
    WarpDisruptionStrengthProperty(f, m).takeIf { it.value > 0 },
    WarpStabilizationStrengthProperty(f, m).takeIf { it.value < 0 },
    TRACKING_SPEED_BONUS_PROPERTY(f, m),
    FALLOFF_BONUS_PROPERTY(f, m),
    EXPLOSION_RADIUS_BONUS_PROPERTY(f, m),
    EXPLOSION_VELOCITY_BONUS_PROPERTY(f, m),
    TARGETING_RANGE_BONUS_PROPERTY(f, m),
    TRACTOR_VELOCITY_PROPERTY(f, m),
    TRIAGE_DRONE_DAMAGE(f, m),
) + m.loadedCharge?.let { listOf(MAX_SCAN_DEVIATION(it), MISSILE_EXPLOSION_RADIUS_PROPERTY(it), WebProbeStrength(it)) }.orEmpty()

/**
 * The jam chance is computed against the virtual target sensor strength from the ECM graph
 * settings. Reading that setting's value here makes the column recompose when the setting changes.
 */
@Composable
private fun droneEffects(f: Fit, d: DroneGroup) = listOf(
    "Volley" to Volley(f, d),
    "Jam chance" to EcmChance(IxlavikContext.settings.graphs.ecm.virtualTargetSensorStrength.value)(f, d),
    "Neutralized/s" to ProjectedEnergyNeutralizedPerSecond(f, d),
    "Shield HP/s" to ShieldHpBoostRate(f, d),
    "Shield EHP/s" to ShieldEhpBoostRate(f, d),
    "Hull HP/s" to StructureHpRepairRate(f, d),
    "Hull EHP/s" to StructureEhpRepairRate(f, d),
    SignatureRadiusBonus(f, d),
    SpeedFactorBonus(f, d),
    TargetingRangeBonus(f, d),
    ScanResolutionBonus(f, d),
    TrackingSpeedBonus(f, d),
)

// The fit properties an item can affect, in the order shown
@Composable
private fun affectable(f: Fit, a: Set<AttributeProperty<*>>) = (listOf(
    CommonEffectSourcesTurretDamage(f, a),
    CommonEffectSourcesTurretDps(f, a),
    CommonEffectSourcesTurretTrackingSpeed(f, a),
    CommonEffectSourcesPowerNeed(f, a),
    CommonEffectSourcesVirusCoherence(f, a),
    CommonEffectSourcesMissileVelocity(f, a),
    CommonEffectSourcesMissileFlightTime(f, a),
    CommonEffectSourcesProbeScanTimeEffect(f, a),
    CommonEffectSourcesMissileExplosionVelocity(f, a),
    CommonEffectSourcesScanDeviationEffect(f, a),
    ScanSensorStrengthEffectSource(f, a),
    ScanTimeEffectSource(f, a),
    ShieldBoostAmountSource(f, a),
    TRIAGE_REMOTE_ARMOR_REPAIR_AMOUNT(f, a),
    TriageRemoteShieldBoostAmount(f, a),
    TriageRemoteStructureRepairAmount(f, a),
    TriageRemoteEnergyTransferred(f, a),
    SentryDamageSource(f, a),
    DroneRepairAmountEffectSource(f, a),
    DroneMiningYieldEffectSource(f, a),
    DroneIceHarvestingDurationEffectSource(f, a),
    DroneOptimalRangeEffectSource(f, a),
    DroneFalloffRangeEffectSource(f, a),
    DroneSpeedEffectSource(f, a),
    DroneDurabilityEffectSource(f, a),
    TargetPainterEffectivenessSource(f, a),
    TargetingRangeDampeningSource(f, a),
    ScanResolutionDampeningSource(f, a),
    TargetingDelayAfterDecloakingSource(f, a),
    CommonEffectSourcesPowerOutput(f),
    ShieldHpSource(f, a),
    ShieldRechargeTimeSource(f, a),
    StructureHpSource(f, a),
    SignatureRadiusSource(f, a),
    SpeedLimitSource(f, a),
    TargetingRangeSource(f, a),
    CommonEffectSourcesScanResolution(f),
    SensorStrengthSource(f),
    SensorDampenerResistanceSource(f),
    CommonEffectSourcesRemoteRepairEffectivenessOnSelf(f),
    CommonEffectSourcesRemoteAssistanceEffectivenessOnSelf(f),
) + listOf(f.defenses.shield, f.defenses.armor, f.defenses.structure).flatMap { d ->
    DamageType.entries.map { CommonEffectSourcesResistanceEffect({ d }, it)(f) }
}).filter { it in a }

/**
 * What [item] does, as "name: value" lines: what its kind (and charge) does, if not null or zero, then the fit
 * properties it affects, its own that skills change included.
 */
@Composable
internal fun effectsOf(fit: Fit, item: FitItem): List<String> {
    // For a module, properties its loaded charge affects are added to the set too.
    val affected = fit.propertiesAffectedBy(item) + ((item as? Module)?.loadedCharge?.let { fit.propertiesAffectedBy(it) } ?: emptySet())
    // A property becomes its name and value; anything else is taken as a pair, and nulls from
    // takeIf are dropped. Example: "DPS" to 0.0 and "Jam chance" to null are dropped, while "DPS"
    // to 120.5 stays. Items that are neither a module nor a drone group add no kind lines.
    val kind = when (item) {
        is Module -> moduleEffects(fit, item)
        is DroneGroup -> droneEffects(fit, item)
        else -> emptyList()
    }.mapNotNull { if (it is AttributeProperty<*>) it.name to it.value else it as Pair<*, *>? }
        .filter { (it.second as Number?)?.toDouble().let { v -> v != null && v != 0.0 && !v.isNaN() } }
    // affectable computes every property on its list and keeps those in the set, in the list's
    // order, with shield, armor and structure resistances per damage type last. These values are
    // not filtered for zero. distinct removes a line only when both its name and its formatted
    // value repeat.
    return (kind + affectable(fit, affected).map { it!!.name to it.value })
        .map { (name, value) -> "$name: ${(value as Number).toDouble().toDecimalWithPrecisionAtMost(2)}" }.distinct()
}
