/*
 * Yields the module's structure HP repaired per activation as a plain number, ignoring the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val STRUCTURE_HP_REPAIRED_PER_ACTIVATION: @Composable (Fit, Module) -> Double? = { _, module ->
    module.structureHpRepaired?.value
}
