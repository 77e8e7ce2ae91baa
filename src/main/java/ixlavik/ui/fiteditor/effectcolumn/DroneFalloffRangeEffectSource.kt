/*
 * Resolves a nullable drone falloff range property for the fit by calling a shared helper in
 * CommonEffectSources.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal object DroneFalloffRangeEffectSource {
  /**
   * The operator invoke lets callers use the object like a function.
   */
  @Composable
  operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
      with(CommonEffectSources) {
        // DroneGroup::falloffRange tells the shared helper which drone value to check against the
        // affected set.
        fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::falloffRange)
      }
}
