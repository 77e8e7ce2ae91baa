package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the first loaded charge's base max scan deviation that is among the affected properties. */
internal object CommonEffectSourcesScanDeviationEffect {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // The scan stops at the first module whose loaded charge has an affected deviation.
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            // Charges without a base max scan deviation are skipped.
            val deviation = charge.baseMaxScanDeviation ?: continue
            if (deviation in affectedProperties) {
                return deviation
            }
        }
        // Null is returned when no module matches, including for an empty fit.
        return null
    }
}
