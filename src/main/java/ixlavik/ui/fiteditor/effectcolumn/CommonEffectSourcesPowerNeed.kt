package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the power need of the first module whose power need is among the affected properties.
 */
internal object CommonEffectSourcesPowerNeed : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {

    /**
     * Not restartable: it runs again only when its caller recomposes. A null power need is never
     * in the set, so such modules are skipped.
     */
    @Composable
    @NonRestartableComposable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Only the first matching module counts, in the order of fit.modules.all; with no modules
        // or no match the result is null.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            val property = module.powerNeed
            // takeIf yields null for a property outside the set, so the search moves on to the
            // next module.
            property.takeIf { it in affectedProperties }
        }
    }
}
