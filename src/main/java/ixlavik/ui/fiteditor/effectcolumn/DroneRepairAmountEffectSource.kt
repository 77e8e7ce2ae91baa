package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object DroneRepairAmountEffectSource {
  /**
   * Each drone contributes its shield boost if present, else armor repair, so one drone never
   * yields both.
   */
  @Composable
  operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
      with(CommonEffectSources) {
        // Shield boost amount if the drone has one, armor repair amount otherwise
        fit.anyAffectedDroneProperty(affectedProperties) { it.shieldHpBoosted ?: it.armorHpRepaired }
      }
}
