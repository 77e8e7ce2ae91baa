/*
 * Returns the fit's electronic warfare sensor dampener resistance directly, without checking any
 * affected set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object SensorDampenerResistanceSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? =
            fit.electronicWarfare.sensorDampenerResistance
}
