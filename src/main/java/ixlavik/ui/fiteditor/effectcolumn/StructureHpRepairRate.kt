/*
 * Reports raw structure HP repaired per second with no EHP conversion, for a drone group and,
 * through the function value, a module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object StructureHpRepairRate {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        return droneGroup.structureHpRepairedPerSecond
    }
}

internal val STRUCTURE_HP_REPAIR_RATE: @Composable (Fit, Module) -> Double? = { _, module ->
    module.structureHpRepairedPerSecond
}
