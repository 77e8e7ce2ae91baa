/*
 * Converts structure HP repaired per second into effective HP with the fit's structure defenses,
 * for drone groups and modules alike.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object StructureEhpRepairRate {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        return droneGroup.structureHpRepairedPerSecond
            ?.let { fit.defenses.structure.toEhp(it) }
    }
}

/**
 * Module form; with() lets toEhp resolve on the structure defenses, and a null rate stays null.
 */
internal val STRUCTURE_EHP_REPAIR_RATE: @Composable (Fit, Module) -> Double? = { fit, module ->
    with(fit.defenses.structure) {
        module.structureHpRepairedPerSecond
            ?.let { toEhp(it) }
    }
}
