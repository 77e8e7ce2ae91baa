/*
 * Walks the fit's modules in order and returns the energy-transferred property of the first remote
 * capacitor transmitter whose property is non-null and in the affected set, or null if none
 * qualifies.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteCapacitorTransmitter
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the energy-transferred property of the first remote capacitor transmitter that is affected, if any. */
@Composable
fun TriageRemoteEnergyTransferred(
    fit: Fit,
    affectedProperties: Set<AttributeProperty<*>?>,
): AttributeProperty<*>? {
    var property: AttributeProperty<*>? = null
    run {
        for (module in fit.modules.all) {
            if (IxlavikContext.eveData.isRemoteCapacitorTransmitter(module.type)) {
                // A null or unaffected property skips to the next module without assigning, so an
                // earlier match is never overwritten.
                property = module.energyTransferred?.takeIf(affectedProperties::contains)
                    ?: continue
                break
            }
        }
    }

    return property
}
