package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import eve.data.typeid.isTurretOrVortonProjector
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the damage multiplier of the first turret or vorton projector whose damage multiplier is among the
 * affected properties.
 */
internal object CommonEffectSourcesTurretDps : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {

    @Composable
    @NonRestartableComposable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Only the first turret or vorton projector whose multiplier is affected counts, in module
        // order; null when none match.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            val property = with(IxlavikContext.eveData) {
                // Other module kinds give null, so they are skipped; this body matches
                // CommonEffectSourcesTurretDamage line for line.
                if (isTurretOrVortonProjector(module.type)) {
                    // Only turrets and vorton projectors count here, so other modules give null
                    // for the search to skip.
                    module.damageMultiplier
                } else {
                    null
                }
            }
            // The set holds no null, so a missing multiplier is skipped as well.
            property.takeIf { it in affectedProperties }
        }
    }
}
