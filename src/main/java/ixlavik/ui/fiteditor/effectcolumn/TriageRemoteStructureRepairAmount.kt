/*
 * Walks the fit's modules in order and returns the structure-HP-repaired property of the first
 * remote structure repairer whose property is non-null and in the affected set, or null otherwise.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteStructureRepairer
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the structure-HP-repaired property of the first remote structure repairer that is affected, if any. */
@Composable
fun TriageRemoteStructureRepairAmount(
    fit: Fit,
    affectedProperties: Set<AttributeProperty<*>?>,
): AttributeProperty<*>? {
    var property: AttributeProperty<*>? = null
    run {
        for (module in fit.modules.all) {
            if (IxlavikContext.eveData.isRemoteStructureRepairer(module.type)) {
                // A null or unaffected property continues with the next module, leaving the result
                // null until one qualifies.
                property = module.structureHpRepaired?.takeIf(affectedProperties::contains)
                    ?: continue
                break
            }
        }
    }

    return property
}
