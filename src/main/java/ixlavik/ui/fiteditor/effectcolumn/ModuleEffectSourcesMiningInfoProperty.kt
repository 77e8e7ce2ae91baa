/*
 * Supplies a composable lambda that ignores the Fit and returns the module's whole nullable
 * miningInfo object.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

val MINING_INFO_PROPERTY: @Composable (Fit, Module) -> MiningInfo? =
    { _, module ->
        module.miningInfo
    }
