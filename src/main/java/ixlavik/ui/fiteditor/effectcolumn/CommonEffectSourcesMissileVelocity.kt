/*
 * Checks modules in fit.modules.all order and stops at the first charge velocity property present
 * in the set, so the earliest qualifying module decides the result.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the first loaded charge's missile velocity that is among the affected properties. */
internal object CommonEffectSourcesMissileVelocity {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            val velocity = charge.missileVelocity ?: continue
            if (velocity in affectedProperties) {
                return velocity
            }
        }
        // Reached when no charge matches, including a fit with no modules.
        return null
    }
}
