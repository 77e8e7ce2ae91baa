/*
 * Returns the base scan sensor strength of the first module's loaded charge that is in the
 * affected set, or null if none is.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object ScanSensorStrengthEffectSource {
    @Composable
    operator fun invoke(
            fit: Fit,
            affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
            fit.modules.all.firstNotNullOfOrNull { module ->
                val strength =
                        module.loadedCharge?.baseScanSensorStrength ?: return@firstNotNullOfOrNull null
                if (strength in affectedProperties) strength else null
            }
}
