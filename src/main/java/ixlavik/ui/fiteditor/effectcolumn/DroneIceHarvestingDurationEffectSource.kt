/*
 * Resolves a nullable drone property for this column by handing the activation duration selector
 * to a shared helper in CommonEffectSources.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal object DroneIceHarvestingDurationEffectSource {
  @Composable
  operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
      with(CommonEffectSources) {
        // The selector is activationDuration, so the column name and the attribute checked are not
        // the same.
        fit.anyAffectedDroneProperty(affectedProperties, DroneGroup::activationDuration)
      }
}
