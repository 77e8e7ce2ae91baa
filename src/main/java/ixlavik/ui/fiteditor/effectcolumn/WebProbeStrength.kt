/*
 * Returns the charge's stasis-webification-strength property as the value shown for that charge.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

/** Effect column data. */
@Composable
fun WebProbeStrength(charge: Charge): AttributeProperty<Double> {
    return charge.stasisWebificationStrength
}
