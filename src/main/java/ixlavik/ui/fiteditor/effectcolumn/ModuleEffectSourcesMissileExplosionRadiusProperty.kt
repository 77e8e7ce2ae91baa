/*
 * Takes only a Charge, with no Fit or Module, and returns its nullable missileExplosionRadius
 * property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

val MISSILE_EXPLOSION_RADIUS_PROPERTY: @Composable (Charge) -> AttributeProperty<Double>? =
    { charge ->
        charge.missileExplosionRadius
    }
