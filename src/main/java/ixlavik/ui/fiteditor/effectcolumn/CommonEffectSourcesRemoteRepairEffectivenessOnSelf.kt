package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the fit's own ship remote-repair effectiveness property. */
internal object CommonEffectSourcesRemoteRepairEffectivenessOnSelf {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.ship.remoteRepairEffectiveness
}
