/*
 * Lays out the fit's numbers as labelled rows under section titles, in a scrolling column.
 * FitStats reads each figure from the fit and formats it. Title draws a heading, and the two Stat
 * overloads draw one row each; the resource overload formats used over total and colours over-use.
 * Every value text gets a test tag built from its label.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import eve.data.*
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.IxlavikTheme

/**
 * Formats with at most the given number of decimals, one by default.
 */
private fun Double.f(precision: Int = 1) = toDecimalWithPrecisionAtMost(precision)

/**
 * The numbers of [fit] in titled sections, read from its Compose state so they follow each edit.
 * Values are tagged "stat:" + label in lower case without spaces (+ ":i" for the i-th further column).
 */
@Composable
fun FitStats(fit: Fit, modifier: Modifier) {
    Column(
        modifier.verticalScroll(rememberScrollState())
            .padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin, vertical = IxlavikTheme.spacing.verticalEdgeMargin)
    ) {
        Title("Fitting")
        Stat("Power", fit.fitting.power, " MW")
        Stat("CPU", fit.fitting.cpu, " tf")
        Stat("Calibration", fit.fitting.calibration, "")

        Title("Firepower")
        // Firepower counts only modules at ACTIVE or above, plus the active drones; items with no
        // damage add 0.
        for ((name, items) in listOf("Module" to fit.modules.all.filter { it.state >= Module.State.ACTIVE }, "Drone" to fit.drones.active)) {
            Stat("$name DPS", items.sumOf { it.dps ?: 0.0 }.f())
            Stat("$name volley", items.sumOf { it.volleyDamage ?: 0.0 }.f())
        }

        Title("Defenses")
        with(fit.defenses) {
            // A header row with an empty label: HP, then the first two letters of each damage
            // type's name, above the resist columns.
            Stat("", "HP", *DamageType.entries.map { it.displayName.take(2) }.toTypedArray())
            for ((name, layer) in listOf("Shield" to shield, "Armor" to armor, "Structure" to structure)) {
                // A resonance is the share of damage taken, so the resist is 1 minus it: a
                // resonance of 0.25 shows as 75 percent.
                val resists = DamageType.entries.map { (1 - layer.resonances.getValue(it).value).fractionAsPercentageWithPrecisionAtMost(0) }
                Stat(name, layer.hp.value.f(0), *resists.toTypedArray())
            }
            Stat("EHP", ehp.f(0))
            // The recharge time is in milliseconds
            Stat("Shield recharge", (shield.rechargeTime.value / 1000).f() + " s")
        }

        Title("Targeting")
        with(fit.targeting) {
            // Metres shown as km with up to two decimals: for example, 45300 m shows as 45.3 km.
            Stat("Range", (targetingRange.value / 1000).f(2) + " km")
            Stat("Scan resolution", scanResolution.value.f() + " mm")
            Stat("Sensors", "${sensors.type} ${sensors.strength.value.asSensorStrength()}")
        }

        Title("Navigation")
        Stat("Speed", fit.propulsion.maxVelocity.value.f() + " m/s")
        Stat("Signature radius", fit.ship.signatureRadius.value.f() + " m")

        Title("Drones")
        // Drone resources use the same used-over-total rows as fitting.
        Stat("Bandwidth", fit.drones.bandwidth, " Mbit/s")
        Stat("Capacity", fit.drones.capacity, " m³")
        Stat("Active drones", fit.drones.activeCount, "")
    }
}

@Composable
private fun Title(text: String) {
    Text(text, Modifier.padding(top = IxlavikTheme.spacing.small), style = IxlavikTheme.textStyles.mediumHeading)
}

/** A resource's use of its total; over-use is shown in the error colour. */
@Composable
private fun Stat(label: String, resource: Fit.Resource, unit: String) = Stat(
    label, "${resource.used.f()} / ${resource.total.f()}$unit",
    // Slack, so rounding errors of the sums aren't over-use
    color = if (resource.available < -1e-6) IxlavikTheme.colors.base().errorContent else Color.Unspecified,
)

/**
 * The label takes the spare width, and each value gets at least 36 dp, aligned right. For example,
 * the label "Shield recharge" tags its value "stat:shieldrecharge", and the row "Shield" tags its
 * second value "stat:shield:1".
 */
@Composable
private fun Stat(label: String, vararg values: String, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = IxlavikTheme.textStyles.small)
        values.forEachIndexed { i, value ->
            Text(
                value,
                Modifier.widthIn(min = 36.dp).testTag("stat:" + label.lowercase().replace(" ", "") + if (i > 0) ":$i" else ""),
                color = color,
                textAlign = TextAlign.End,
                style = IxlavikTheme.textStyles.small,
            )
        }
    }
}
