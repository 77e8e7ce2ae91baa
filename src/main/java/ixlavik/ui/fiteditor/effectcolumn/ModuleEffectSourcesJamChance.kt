/*
 * Computes the value for one module alone by passing the fit and a single-element list to
 * jamChance.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.jamChance

val JAM_CHANCE: @Composable (Fit, Module) -> Double =
    { fit, module ->
        jamChance(fit, listOf(module))
    }
