/*
 * Returns the fit's targeting sensor strength as is, with no affected-set check.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object SensorStrengthSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? = fit.targeting.sensors.strength
}
