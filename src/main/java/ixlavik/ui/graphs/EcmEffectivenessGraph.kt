/*
 * Draws a graph of how well the ECM modules and drones of one or more jamming fits jam one or more
 * targets as distance changes, next to a panel for editing the inputs. The pane composable owns
 * two saveable source lists and reads the ECM graph settings. It seeds a virtual target from the
 * saved sensor type and strength, then passes the lists to both the graph and the panel through
 * the scaffold. The graph plots either the chance of an immediate jam or the fraction of time
 * jammed, using the cumulative remote-effects graph. The panel edits the lists and settings
 * states, and the virtual-target form writes its last-used values back into the settings.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect

import compose.widgets.GridScope
import compose.widgets.rememberAppendSuffixTransformation

import compose.widgets.RaisedButtonWithText
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.RadioButtonWithText

import eve.data.SensorType
import eve.data.asSensorStrength
import eve.data.fractionAsPercentageWithPrecisionAtMost
import eve.data.toDecimalWithPrecisionAtMost

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Module
import ixlavik.fitting.ModuleOrDrone
import ixlavik.fitting.effectAtDistance
import ixlavik.fitting.jamChance
import ixlavik.fitting.timeFractionJammed
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.TextField
import ixlavik.utils.TextDropdownField

/**
 * Entry composable for the pane: jammers start with the given fit, and targets start empty until
 * the effect below adds a virtual target.
 */
@Composable
fun EcmEffectivenessGraphPane(initialFitHandle: FitHandle?) {
    val jammers = rememberSaveableListOfGraphSources(initialFitHandle)
    val targets = rememberSaveableListOfGraphSources<EcmTarget>()
    val settings = IxlavikContext.settings.graphs.ecm
    val showChanceToJam = settings.showChanceToJam
    val includeDrones = settings.includeDrones
    // The color an empty list would hand out next, which is the first color of the sequence; the
    // `!!` relies on an empty list always having one.
    val firstColor = emptyList<EcmTarget>().nextGraphSourceColor()!!
    // Keyed on the fit handle, so this runs on first composition and whenever the handle changes;
    // the emptiness check keeps a restored or user-edited target list from getting a second seeded
    // target.
    LaunchedEffect(initialFitHandle) {
        if (targets.isEmpty()) {
            targets += EcmTarget.Virtual(firstColor, settings.virtualTargetSensorType.value, settings.virtualTargetSensorStrength.value.toDouble())
        }
    }
    // The graph lambda receives plain values read from the states, so toggling a setting
    // recomposes it; the params panel receives the MutableStates themselves so it can write to
    // them.
    GraphPaneScaffold({ modifier ->
        EcmEffectivenessGraph(jammers, targets, includeDrones.value, showChanceToJam.value, modifier)
    }) { modifier ->
        EcmEffectivenessGraphParams(
            jammers, targets, showChanceToJam, includeDrones, settings.virtualTargetSensorType, settings.virtualTargetSensorStrength, modifier
        )
    }
}

/**
 * Maps each jammer and target pair to a per-distance effect function and hands it, with filters
 * and axis settings, to the shared cumulative graph.
 */
@Composable
private fun EcmEffectivenessGraph(
    jammers: List<GraphFit>,
    targets: List<EcmTarget>,
    includeDrones: Boolean,
    showChanceToJam: Boolean,
    modifier: Modifier
) {
    // Reads this item's ECM strength for one sensor type, treating a missing entry as 0.0, and
    // scales it by distance through effectAtDistance.
    fun ModuleOrDrone<*>.ecmStrengthAtDistance(distance: Double, sensorType: SensorType): Double {
        return effectAtDistance(distance) { ecmStrength[sensorType]?.value ?: 0.0 }
    }

    // Drones are evaluated at distance 0
    fun chanceToJam(modules: List<Module>, droneGroups: List<DroneGroup>, attacker: GraphFit, target: EcmTarget, distance: Double): Double {
        // Passes the target's sensor type, strength and resistance along with strength lookups as
        // lambdas, so jamChance decides which sensor types it queries for each module and drone
        // group.
        return jamChance(
            target.sensorType,
            target.sensorStrength,
            target.ecmResistance,
            modules,
            { module, sensorType -> module.ecmStrengthAtDistance(distance, sensorType) },
            droneGroups,
            { droneGroup, sensorType -> droneGroup.ecmStrengthAtDistance(0.0, sensorType) }
        )
    }

    // Takes the same inputs as chanceToJam and differs only in aggregating through
    // timeFractionJammed.
    fun timeSpentJammed(modules: List<Module>, droneGroups: List<DroneGroup>, attacker: GraphFit, target: EcmTarget, distance: Double): Double {
        return timeFractionJammed(
            target.sensorType,
            target.sensorStrength,
            target.ecmResistance,
            modules,
            { module, sensorType -> module.ecmStrengthAtDistance(distance, sensorType) },
            droneGroups,
            { droneGroup, sensorType -> droneGroup.ecmStrengthAtDistance(0.0, sensorType) }
        )
    }

    // The two predicates keep only modules and drones with at least one non-null ECM strength. The
    // result is a fraction from 0 to 1, so ticks are shown as percentages with at most one
    // decimal, and the 1.05 maximum leaves headroom above 100%.
    CumulativeRemoteEffectsGraph<EcmTarget, Nothing>(
        jammers,
        targets,
        { it.ecmStrength.values.any { it != null} },
        { it.ecmStrength.values.any { it != null} },
        includeDrones,
        { _, _, attacker, target -> CumulativeEffectComputation { modules, drones, distance ->
            if (showChanceToJam) chanceToJam(modules, drones, attacker, target, distance)
            else timeSpentJammed(modules, drones, attacker, target, distance)
        }},
        yAxisTickToString = {
            it.fractionAsPercentageWithPrecisionAtMost(1)
        },
        yAxisMax = 1.05,
        modifier = modifier,
    )
}

/**
 * Lays out the jammer list, the target list, the virtual-target form and the display options in
 * one top-aligned row.
 */
@Composable
private fun EcmEffectivenessGraphParams(
    jammers: MutableList<GraphFit>,
    targets: MutableList<EcmTarget>,
    showChanceToJam: MutableState<Boolean>,
    includeDrones: MutableState<Boolean>,
    virtualTargetSensorType: MutableState<SensorType>,
    virtualTargetSensorStrength: MutableState<Double>,
    modifier: Modifier,
) {
    Row(modifier, Arrangement.spacedBy(IxlavikTheme.spacing.larger, Alignment.Start), Alignment.Top) {
        // Only one of the two lists may hold more than one entry
        val nextJammerColor = jammers.nextGraphSourceColor()
        // A null color disables adding. Jammers may grow only while jammers are empty or there is
        // at most one target; with 2 targets and 1 jammer the color is null, so no second jammer
        // can be added.
        GraphSourceList("Jamming Fits", jammers, jammers, emptyList(), { _, _ -> }, if (jammers.isEmpty() || targets.size <= 1) nextJammerColor else null, Modifier.fillMaxHeight().weight(1f, fill = false))
        val nextTargetColor = targets.nextGraphSourceColor()
        // Targets get two extra columns of 60 dp and 50 dp, filled by EcmTargetRowInfoCells
        // starting at the column index the list supplies.
        GraphSourceList("ECM Targets", targets, targets, listOf(60.dp, 50.dp), { target, firstColumnIndex -> EcmTargetRowInfoCells(target, firstColumnIndex) }, if (targets.isEmpty() || jammers.size <= 1) nextTargetColor else null, Modifier.fillMaxHeight().weight(1.2f, fill = false))
        AddVirtualEcmTarget(targets, nextTargetColor, virtualTargetSensorType, virtualTargetSensorStrength)
        // Sizing the width to IntrinsicSize.Max lets each fillMaxWidth row match the widest
        // option, and the bottom arrangement keeps the options at the foot of the row.
        Column(Modifier.width(IntrinsicSize.Max).fillMaxHeight(), Arrangement.Bottom, Alignment.Start) {
            Text("Show:", maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(IxlavikTheme.spacing.xxsmall))
            // Both radio buttons drive one boolean: this one sets it to true, and the next one
            // shows as selected when it is false.
            RadioButtonWithText("Chance of immediate jam", showChanceToJam.value, { showChanceToJam.value = true }, modifier = Modifier.fillMaxWidth())
            RadioButtonWithText("Percentage of time jammed", !showChanceToJam.value, { showChanceToJam.value = false }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(IxlavikTheme.spacing.large))
            CheckboxedText("Include ECM drones", includeDrones, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Fills two adjacent grid cells for a target, starting at firstColumnIndex: the sensor type
 * aligned to the start, and the formatted sensor strength aligned to the end.
 */
@Composable
internal fun GridScope.GridRowScope.EcmTargetRowInfoCells(source: EcmTarget, firstColumnIndex: Int) {
    cell(firstColumnIndex, alignment = Alignment.CenterStart) {
        Text(source.sensorType.shortDisplayName, modifier = Modifier.tooltip("Sensor Type"), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    cell(firstColumnIndex + 1, alignment = Alignment.CenterEnd) {
        Text(source.sensorStrength.asSensorStrength(), modifier = Modifier.tooltip("Sensor Strength"), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Form that builds a virtual target from a chosen sensor type and a typed strength, and appends it
 * to the target list when a color is free.
 */
@Composable
private fun AddVirtualEcmTarget(ecmTargets: MutableList<EcmTarget>, nextTargetColor: Color?, virtualTargetSensorType: MutableState<SensorType>, virtualTargetSensorStrength: MutableState<Double>) {
    // Fixed height, 6 dp taller on Windows; the weighted spacer below relies on this fixed height.
    Column(Modifier.height(if (hostOs == OS.Windows) 166.dp else 160.dp).width(230.dp), Arrangement.Top, Alignment.Start) {
        Text("Virtual ECM Target", style = IxlavikTheme.textStyles.mediumHeading)
        Spacer(Modifier.height(IxlavikTheme.spacing.small))
        // Local draft seeded from the settings; edits stay local and survive saving and restoring,
        // and the settings change only when a target is added.
        var sensorType by rememberSaveable { mutableStateOf(virtualTargetSensorType.value) }
        TextDropdownField(SensorType.entries, sensorType, { _, value -> sensorType = value }, label = "Sensor Type")
        Spacer(Modifier.height(IxlavikTheme.spacing.small))
        var sensorStrengthText by rememberSaveable { mutableStateOf(virtualTargetSensorStrength.value.toDecimalWithPrecisionAtMost(1)) }
        // Parses the text on every change; "12.5" gives 12.5, while unparseable text gives null,
        // which marks the field as an error and disables the button.
        val sensorStrength by remember { derivedStateOf { sensorStrengthText.toDoubleOrNull() } }
        IxlavikTheme.TextField(sensorStrengthText, { sensorStrengthText = it }, Modifier.fillMaxWidth(),
            label = { Text("Sensor Strength") }, isError = sensorStrength == null,
            visualTransformation = rememberAppendSuffixTransformation { "\u202fpts" }, useIntrinsicWidth = true)
        // The weight takes up the leftover fixed height, pushing the button to the bottom of the
        // column.
        Spacer(Modifier.height(IxlavikTheme.spacing.medium).weight(1f))
        // The tooltip reports the first blocking reason: a missing color (no more targets allowed)
        // is checked before an invalid strength.
        RaisedButtonWithText("Add Virtual ECM Target",
            modifier = Modifier.fillMaxWidth().then(
                if        (nextTargetColor == null) Modifier.tooltip("Max. targets reached")
                else if   (sensorStrength == null)  Modifier.tooltip("Illegal sensor strength value")
                else                                Modifier
            ),
            enabled = nextTargetColor != null && sensorStrength != null
        ) {
            // The `!!` holds because the button is enabled only when both the color and the
            // strength are non-null; the local copy reads the derived value once.
            val sensorStrength = sensorStrength!!
            ecmTargets += EcmTarget.Virtual(nextTargetColor!!, sensorType, sensorStrength)
            // Saves the used values into the settings, so the next seeded or restored form starts
            // from them.
            virtualTargetSensorType.value = sensorType
            virtualTargetSensorStrength.value = sensorStrength
        }
    }
}
