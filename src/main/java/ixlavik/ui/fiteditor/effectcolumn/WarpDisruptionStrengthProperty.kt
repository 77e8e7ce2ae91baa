/*
 * Returns the module's warp-disruption-strength integer property directly, so the fit argument has
 * no bearing on the result.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Effect column data. */
@Composable
fun WarpDisruptionStrengthProperty(fit: Fit, module: Module): AttributeProperty<Int> {
	return module.warpDisruptionStrength
}
