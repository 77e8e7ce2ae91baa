/*
 * Walks fit.modules.all in order and returns on the first match, so when several charges qualify,
 * the earliest module's property wins.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the first loaded charge's missile explosion velocity that is among the affected properties. */
internal object CommonEffectSourcesMissileExplosionVelocity {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            // Modules without a charge, and charges lacking this property, are skipped instead of
            // ending the search.
            val charge = module.loadedCharge ?: continue
            val explosionVelocity = charge.missileExplosionVelocity ?: continue
            if (explosionVelocity in affectedProperties) {
                return explosionVelocity
            }
        }
        return null
    }
}
