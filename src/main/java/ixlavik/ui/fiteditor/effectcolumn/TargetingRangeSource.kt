/*
 * Maps a fit to the targeting-range property in its targeting group for an effect column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Column source: the fit's targeting range. */
object TargetingRangeSource : EffectColumnSource {
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.targeting.targetingRange
}
