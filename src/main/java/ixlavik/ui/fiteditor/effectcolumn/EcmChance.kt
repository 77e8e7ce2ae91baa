package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.jamChance

/**
 * Strength is fixed per instance, so each target strength needs its own column; the sensor type is
 * the fit's.
 */
class EcmChance(private val targetSensorStrength: Double) {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double {
        // Jam chance of this drone group alone against the given sensor strength
        return jamChance(
            fit.targeting.sensors.type,
            targetSensorStrength,
            drones = listOf(droneGroup),
        )
    }
}
