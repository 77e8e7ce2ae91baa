/*
 * Supplies a composable lambda that ignores the Fit and yields the module's nullable
 * energyTransferredPerSecond value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

val ENERGY_TRANSFERRED_PER_SECOND_PROPERTY: @Composable (Fit, Module) -> Double? =
    { _, module ->
        module.energyTransferredPerSecond
    }
