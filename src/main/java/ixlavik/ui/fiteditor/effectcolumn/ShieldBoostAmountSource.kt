/*
 * Returns the boosted shield HP property of the first module that is a shield booster, ancillary
 * boosters included, and is in the affected set; otherwise the result is null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isShieldBoosterInclAncillary
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object ShieldBoostAmountSource {
    @Composable
    operator fun invoke(
            fit: Fit,
            affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
            fit.modules.all.firstNotNullOfOrNull { module ->
                val boost =
                        if (isShieldBoosterInclAncillary(IxlavikContext.eveData, module.type))
                                // Any other module type gives null here, so only boosters can
                                // match.
                                module.shieldHpBoosted
                        else null
                boost?.takeIf { it in affectedProperties }
            }
}
