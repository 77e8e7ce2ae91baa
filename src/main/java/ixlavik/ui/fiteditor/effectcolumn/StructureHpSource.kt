/*
 * Maps a fit to its structure hit-point property, taken from its defenses, for an effect column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Column source: the fit's structure HP. */
object StructureHpSource : EffectColumnSource {
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.defenses.structure.hp
}
