package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the tracking speed of the first module whose tracking speed is among the affected properties.
 */
internal object CommonEffectSourcesTurretTrackingSpeed : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {

    @Composable
    @NonRestartableComposable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Modules are not filtered by type here, so any module whose tracking speed is affected
        // matches; null when none do.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            val property = module.trackingSpeed
            // The set holds no null, so a module without a tracking speed is skipped.
            property.takeIf { it in affectedProperties }
        }
    }
}
