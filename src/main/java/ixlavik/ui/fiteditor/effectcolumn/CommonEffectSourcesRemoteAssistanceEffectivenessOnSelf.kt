package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the fit's own ship remote-assistance effectiveness property. */
internal object CommonEffectSourcesRemoteAssistanceEffectivenessOnSelf {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.ship.remoteAssistanceEffectiveness
}
