package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.*

/**
 * A source of the fit property that the effect column shows for an item: either a fixed property of
 * the fit, or the first property among those that the item affects.
 */
interface EffectColumnSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? = null

    // A source overrides one of the two. This form falls back to the fixed property, and with
    // neither overridden the result is null.
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? = invoke(fit)
}

object CommonEffectSources {
    /** The first property of a drone group, chosen by [property], that is among [affectedProperties]. */
    @Composable
    fun Fit.anyAffectedDroneProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        property: (DroneGroup) -> AttributeProperty<*>?,
    ): AttributeProperty<*>? = drones.all.firstNotNullOfOrNull { group -> property(group)?.takeIf { it in affectedProperties } }
}
