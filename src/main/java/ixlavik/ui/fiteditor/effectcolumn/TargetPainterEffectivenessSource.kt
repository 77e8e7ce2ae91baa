package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Column source: target painter effectiveness. Picks the first fitted module whose
 * signature radius bonus is among the affected properties, or null if there is none.
 */
object TargetPainterEffectivenessSource : EffectColumnSource {
    /**
     * Fitting order decides which module wins; with none fitted or none affected, the column gets
     * null.
     */
    @Composable
    override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.signatureRadiusBonus.takeIf { it in affectedProperties }
        }
}
