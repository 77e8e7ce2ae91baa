/*
 * Shows the module's drone damage bonus only when the module's own fit holds at least one drone
 * with a damage multiplier, else null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val TRIAGE_DRONE_DAMAGE: @Composable (Fit, Module) -> AttributeProperty<Double>? = { _, module ->
    val hasDamageDrones = module.fit.drones.all.any { it.damageMultiplier != null }
    if (hasDamageDrones) module.droneDamageBonus else null
}
