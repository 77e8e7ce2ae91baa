package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Probe scan time is read from the loaded charge's missile flight time, if it is among the affected properties. */
internal object CommonEffectSourcesProbeScanTimeEffect {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            // The property checked here is the charge's missile flight time, not a separate
            // scan-time attribute.
            val scanTime = charge.missileFlightTime ?: continue
            if (scanTime in affectedProperties) {
                // The first matching module in fit.modules.all order determines the result.
                return scanTime
            }
        }
        // Null means no loaded charge's flight time is among the affected properties.
        return null
    }
}
