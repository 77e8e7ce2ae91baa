package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the virus coherence of the first module whose virus coherence is among the affected properties.
 */
internal object CommonEffectSourcesVirusCoherence : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {

    @Composable
    @NonRestartableComposable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Only the first module, in fit.modules.all order, whose virus coherence is affected
        // counts; null when no module matches.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            val property = module.virusCoherence
            // The set holds no null, so a module without virus coherence is skipped.
            property.takeIf { it in affectedProperties }
        }
    }
}
