package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the fit's targeting scan resolution property. */
internal object CommonEffectSourcesScanResolution {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.targeting.scanResolution
}
