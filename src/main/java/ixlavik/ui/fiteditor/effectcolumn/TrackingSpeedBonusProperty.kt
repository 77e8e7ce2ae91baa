/*
 * Hands back the module's tracking speed bonus property itself rather than a bare number; the fit
 * is unused.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val TRACKING_SPEED_BONUS_PROPERTY: @Composable (Fit, Module) -> AttributeProperty<Double>? = { _, module ->
    module.trackingSpeedBonus
}
