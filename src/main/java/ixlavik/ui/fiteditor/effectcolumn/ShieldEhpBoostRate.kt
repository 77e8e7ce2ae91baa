/*
 * Converts a drone group's shield HP boosted per second into effective HP through the fit's shield
 * defenses; null stays null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object ShieldEhpBoostRate {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        return droneGroup.shieldHpBoostedPerSecond
            ?.let { fit.defenses.shield.toEhp(it) }
    }
}
