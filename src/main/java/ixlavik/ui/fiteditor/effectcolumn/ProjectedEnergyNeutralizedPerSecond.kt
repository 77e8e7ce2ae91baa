/*
 * Scales a drone group's energy neutralized per second by the fit's neutralization resistance
 * value; a null group rate stays null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object ProjectedEnergyNeutralizedPerSecond {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        return droneGroup.energyNeutralizedPerSecond
            ?.times(fit.electronicWarfare.energyNeutralizationResistance.value)
    }
}
