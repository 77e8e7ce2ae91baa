/*
 * Resolves the drone mining amount property for the fit through a shared helper, or returns null
 * when the helper finds none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal object DroneMiningYieldEffectSource {
  @Composable
  operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
      with(CommonEffectSources) {
        // The with block brings the anyAffectedDroneProperty extension from CommonEffectSources
        // into scope for this call.
        fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::miningAmount)
      }
}
