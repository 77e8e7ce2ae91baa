/*
 * Hands back the module's targeting range bonus property itself, not its number; the fit is
 * unused.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val TARGETING_RANGE_BONUS_PROPERTY: @Composable (Fit, Module) -> AttributeProperty<Double>? = { _, module ->
    module.targetingRangeBonus
}
