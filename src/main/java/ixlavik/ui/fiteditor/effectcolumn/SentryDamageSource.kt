/*
 * Returns the damage multiplier of the first drone, in drone order, that is in the affected set,
 * or null if none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object SentryDamageSource {
    @Composable
    operator fun invoke(
            fit: Fit,
            affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
            fit.drones.all.firstNotNullOfOrNull { drone ->
                val mult = drone.damageMultiplier
                // A drone with no multiplier is skipped.
                if (mult != null && mult in affectedProperties) mult else null
            }
}
