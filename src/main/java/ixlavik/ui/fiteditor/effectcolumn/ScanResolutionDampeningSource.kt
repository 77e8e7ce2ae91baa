/*
 * Returns the scan resolution bonus of the first module, in module order, that is in the affected
 * set, or null if no module matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object ScanResolutionDampeningSource {
    @Composable
    operator fun invoke(
            fit: Fit,
            affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
            fit.modules.all.firstNotNullOfOrNull { module ->
                // Every module is considered, regardless of its type
                val bonus = module.scanResolutionBonus
                // A module with no bonus gives null and is skipped.
                bonus?.takeIf { it in affectedProperties }
            }
}
