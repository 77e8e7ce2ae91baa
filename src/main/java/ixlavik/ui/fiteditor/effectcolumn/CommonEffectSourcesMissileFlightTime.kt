package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the first loaded charge's missile flight time that is among the affected properties. */
internal object CommonEffectSourcesMissileFlightTime {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // When several loaded charges have an affected flight time, the one on the earliest module
        // in fit.modules.all is returned.
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            // Charges without a missile flight time are skipped, so non-missile charges never stop
            // the scan.
            val flightTime = charge.missileFlightTime ?: continue
            if (flightTime in affectedProperties) {
                return flightTime
            }
        }
        // Null is returned when nothing matches, including when the fit has no modules or no
        // loaded charges.
        return null
    }
}
