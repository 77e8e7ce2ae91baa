package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the fit's total power output property. */
internal object CommonEffectSourcesPowerOutput {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.fitting.power.totalProperty
}
