/*
 * Maps a fit to the signature-radius property of its ship for an effect column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Column source: the ship's signature radius. */
object SignatureRadiusSource : EffectColumnSource {
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.ship.signatureRadius
}
