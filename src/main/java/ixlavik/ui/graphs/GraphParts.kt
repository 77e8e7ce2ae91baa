package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import compose.widgets.GridScope
import eve.data.SensorType
import ixlavik.FitHandle
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Something drawn in a graph, in its colour. */
interface GraphSource {
    val color: Color
    val name: String
}

/** What ECM jams: a virtual ship of a given sensor type and strength, or a fit. */
sealed interface EcmTarget : GraphSource {
    val sensorType: SensorType
    val sensorStrength: Double
    val ecmResistance: Double

    class Virtual(override val color: Color, override val sensorType: SensorType, override val sensorStrength: Double) : EcmTarget {
        override val name get() = "Virtual ${sensorType.displayName} target"
        override val ecmResistance get() = 1.0
    }
}

/** A saved fit in a graph; fits are ECM targets too. */
class GraphFit(val fitHandle: FitHandle, val fit: Fit, override val color: Color) : EcmTarget {
    override val name get() = fitHandle.name
    override val sensorType get() = fit.targeting.sensors.type
    override val sensorStrength get() = fit.targeting.sensors.strength.value
    override val ecmResistance get() = fit.ship.valueOf("ecmResistance") ?: 1.0
}

@Composable
fun <T : GraphSource> rememberSaveableListOfGraphSources(): SnapshotStateList<T> = remember { mutableStateListOf() }

@Composable
fun rememberSaveableListOfGraphSources(initialFitHandle: FitHandle?): SnapshotStateList<GraphFit> = remember { mutableStateListOf() }

fun List<GraphSource>.nextGraphSourceColor(): Color? = Color.Red

fun interface CumulativeEffectComputation {
    fun compute(modules: List<Module>, drones: List<DroneGroup>, distance: Double): Double
}

@Composable
fun GraphPaneScaffold(graph: @Composable (Modifier) -> Unit, paramsEditor: @Composable (Modifier) -> Unit) {
}

@Composable
fun <T : GraphSource, X> CumulativeRemoteEffectsGraph(
    attackers: List<GraphFit>,
    targets: List<T>,
    moduleFilter: (Module) -> Boolean,
    droneFilter: (DroneGroup) -> Boolean,
    includeDrones: Boolean,
    computation: (X?, X?, GraphFit, T) -> CumulativeEffectComputation,
    yAxisTickToString: (Double) -> String,
    yAxisMax: Double,
    modifier: Modifier,
) {
}

@Composable
fun <T : GraphSource> GraphSourceList(
    title: String,
    sources: List<T>,
    mutableSources: MutableList<in GraphFit>,
    infoColumnWidths: List<Dp>,
    infoCells: @Composable GridScope.GridRowScope.(T, Int) -> Unit,
    nextColor: Color?,
    modifier: Modifier,
) {
}

@Composable
fun GraphsWindow() {
}
