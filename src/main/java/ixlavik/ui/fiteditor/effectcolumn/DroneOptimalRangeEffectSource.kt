/*
 * Resolves a nullable drone optimal range property by passing the fit, the affected set and a
 * selector to a shared helper.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal object DroneOptimalRangeEffectSource {
  @Composable
  operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
      with(CommonEffectSources) {
        fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::optimalRange)
      }
}
