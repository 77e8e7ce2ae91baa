/*
 * Resolves the drone MWD speed property for the fit through a shared helper in
 * CommonEffectSources, and may return null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal object DroneSpeedEffectSource {
  @Composable
  operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
      with(CommonEffectSources) {
        // The bound reference DroneGroup::mwdSpeed is the selector the helper applies to the
        // drones.
        fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::mwdSpeed)
      }
}
