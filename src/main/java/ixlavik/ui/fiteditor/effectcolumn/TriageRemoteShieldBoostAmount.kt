/*
 * Walks the fit's modules in order and returns the shield-HP-boosted property of the first remote
 * shield booster, ancillary ones included, whose property is non-null and in the affected set, or
 * null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the shield-HP-boosted property of the first remote shield booster that is affected, if any. */
@Composable
fun TriageRemoteShieldBoostAmount(
    fit: Fit,
    affectedProperties: Set<AttributeProperty<*>?>,
): AttributeProperty<*>? {
    var property: AttributeProperty<*>? = null
    run {
        for (module in fit.modules.all) {
            if (IxlavikContext.eveData.isRemoteShieldBoosterInclAncillary(module.type)) {
                // A null or unaffected property moves on to the next module; only a hit is
                // assigned, and then the loop stops.
                property = module.shieldHpBoosted?.takeIf(affectedProperties::contains)
                    ?: continue
                break
            }
        }
    }

    return property
}
