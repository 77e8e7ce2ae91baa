package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Converts the module's raw structure repair rate to effective HP using the fit's structure
 * defenses; null when the module has no rate.
 */
internal val STRUCTURE_EHP_REPAIR_RATE: @Composable (Fit, Module) -> Double? = { fit, module ->
    with(fit.defenses.structure) {
        module.structureHpRepairedPerSecond
            ?.let { toEhp(it) }
    }
}
