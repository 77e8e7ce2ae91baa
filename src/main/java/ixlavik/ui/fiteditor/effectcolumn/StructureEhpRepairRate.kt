package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

/**
 * Structure repair rate in effective HP, weighted by the fit's structure resistances.
 */
object StructureEhpRepairRate {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        // Null when the group does not repair structure, so no conversion happens.
        return droneGroup.structureHpRepairedPerSecond
            ?.let { fit.defenses.structure.toEhp(it) }
    }
}
