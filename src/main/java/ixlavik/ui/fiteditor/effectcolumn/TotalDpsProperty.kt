/*
 * Reads the module's DPS straight off the module, ignoring the fit argument.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val TOTAL_DPS_PROPERTY: @Composable (Fit, Module) -> Double? = { _, module ->
    module.dps
}
