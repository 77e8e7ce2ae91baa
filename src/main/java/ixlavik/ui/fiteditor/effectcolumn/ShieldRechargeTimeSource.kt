package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Column source: the fit's shield recharge time. */
object ShieldRechargeTimeSource : EffectColumnSource {
    /**
     * Always the shield's recharge time property, never null; the column shows it for every fit.
     */
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.defenses.shield.rechargeTime
}
