/*
 * Ignores the Fit and returns the module's whole nullable miningInfo, the same value
 * MINING_INFO_PROPERTY reads.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

val MINING_RESIDUE_PROPERTY: @Composable (Fit, Module) -> MiningInfo? =
    { _, module ->
        module.miningInfo
    }
