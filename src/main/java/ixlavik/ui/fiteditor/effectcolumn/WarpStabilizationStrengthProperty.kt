/*
 * Returns the module's warp-disruption-strength integer property directly, without reading
 * anything from the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Effect column data. */
@Composable
fun WarpStabilizationStrengthProperty(fit: Fit, module: Module): AttributeProperty<Int> {
	return module.warpDisruptionStrength
}
