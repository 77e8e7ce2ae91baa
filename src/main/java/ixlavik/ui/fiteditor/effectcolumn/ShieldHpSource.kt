/*
 * Maps a fit to its shield hit-point property for an effect column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Column source: the fit's shield HP. */
object ShieldHpSource : EffectColumnSource {
    /**
     * Returns the property, not its value.
     */
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.defenses.shield.hp
}
