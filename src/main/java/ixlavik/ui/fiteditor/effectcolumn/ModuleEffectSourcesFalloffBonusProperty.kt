/*
 * Supplies a composable lambda that ignores the Fit and returns the module's falloffBonus
 * attribute property unchanged.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

val FALLOFF_BONUS_PROPERTY: @Composable (Fit, Module) -> AttributeProperty<Double> =
    { _, module ->
        module.falloffBonus
    }
