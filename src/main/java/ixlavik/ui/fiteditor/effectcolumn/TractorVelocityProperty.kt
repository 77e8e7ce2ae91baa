/*
 * Returns the module's maximum tractor velocity as an attribute property; the passed fit is not
 * consulted.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val TRACTOR_VELOCITY_PROPERTY: @Composable (Fit, Module) -> AttributeProperty<Double>? = { _, module ->
    module.maxTractorVelocity
}
