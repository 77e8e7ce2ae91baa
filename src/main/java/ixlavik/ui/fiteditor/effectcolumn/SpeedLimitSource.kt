/*
 * Maps a fit to the speed-limit property in its propulsion group for an effect column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Column source: the fit's speed limit. */
object SpeedLimitSource : EffectColumnSource {
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.propulsion.speedLimit
}
