package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Raw structure HP per second, with no resist conversion; null for non-repairing modules.
 */
internal val STRUCTURE_HP_REPAIR_RATE: @Composable (Fit, Module) -> Double? = { _, module ->
    module.structureHpRepairedPerSecond
}
