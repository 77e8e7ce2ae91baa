package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the resonance property of the given damage type.
 *
 * @param defense Selects the defense of the fit whose resonance is returned.
 * @param damageType The damage type of the resonance.
 */
internal class CommonEffectSourcesResistanceEffect(
    private val defense: (Fit) -> Fit.Defense,
    private val damageType: DamageType,
) : @Composable (Fit) -> AttributeProperty<*>? {

    /**
     * Unlike the other sources, this one ignores any affected properties and always answers from
     * the chosen defense alone.
     */
    @Composable
    @NonRestartableComposable
    override operator fun invoke(
        fit: Fit,
    ): AttributeProperty<*>? {
        // The map lookup returns null when the selected defense has no resonance for this damage
        // type, and that null is returned unchanged.
        return defense(fit).resonances[damageType]
    }
}
