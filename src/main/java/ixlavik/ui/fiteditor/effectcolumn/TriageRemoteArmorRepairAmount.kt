/*
 * Scans the fit's modules in order for the first remote armor repairer whose uncharged armor
 * repair property is among the affected properties; null if none match.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val TRIAGE_REMOTE_ARMOR_REPAIR_AMOUNT: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        // The first remote armor repairer whose repair amount is among the affected properties
        fit.modules.all.firstNotNullOfOrNull { module ->
            val property = if (IxlavikContext.eveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(module.type))
                module.unchargedArmorHpRepaired
            else
                null
            // An unaffected repairer yields null, letting the search continue to the next module.
            property?.takeIf { it in affectedProperties }
        }
    }
