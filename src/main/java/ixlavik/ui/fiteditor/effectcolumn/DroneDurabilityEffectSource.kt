/*
 * Asks the shared helpers in CommonEffectSources which property to report for drone shield HP,
 * given the fit and the set of affected properties, and returns that property or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

// Drone properties
internal object DroneDurabilityEffectSource {
  @Composable
  operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
      with(CommonEffectSources) {
        fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::shieldHp)
      }
}
