/*
 * Supplies the drone group's scan resolution bonus as an AttributeProperty, read straight from the
 * group with no fit-based scaling.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object ScanResolutionBonus {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): AttributeProperty<Double> = droneGroup.scanResolutionBonus
}
