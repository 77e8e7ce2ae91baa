package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

/**
 * Raw structure HP repaired per second, ignoring the fit's resistances; null when none.
 */
object StructureHpRepairRate {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        return droneGroup.structureHpRepairedPerSecond
    }
}
