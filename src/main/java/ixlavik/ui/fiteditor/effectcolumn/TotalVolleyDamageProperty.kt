/*
 * Reads the module's volley damage directly as a nullable number; the fit argument is ignored.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val TOTAL_VOLLEY_DAMAGE_PROPERTY: @Composable (Fit, Module) -> Double? = { _, module ->
    module.volleyDamage
}
