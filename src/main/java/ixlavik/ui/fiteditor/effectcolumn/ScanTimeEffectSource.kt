/*
 * Returns the first module's literal duration that is in the affected set, checking modules in
 * order, or null if none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object ScanTimeEffectSource {
    @Composable
    operator fun invoke(
            fit: Fit,
            affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
            fit.modules.all.firstNotNullOfOrNull { module ->
                // Every module is considered, regardless of its type
                val duration = module.literalDuration
                // A module with no duration gives null and is passed over.
                duration?.takeIf { it in affectedProperties }
            }
}
