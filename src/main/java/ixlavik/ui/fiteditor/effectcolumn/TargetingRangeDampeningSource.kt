package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Column source: targeting range dampening. Picks the first fitted module whose
 * targeting range bonus is among the affected properties, or null if there is none.
 */
object TargetingRangeDampeningSource : EffectColumnSource {
    /**
     * Fitting order decides which module wins; with none fitted or none affected, the column gets
     * null.
     */
    @Composable
    override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            // A non-null value stops the search at the first matching module.
            module.targetingRangeBonus.takeIf { it in affectedProperties }
        }
}
