package ixlavik.ui.graphs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import compose.widgets.*
import eve.data.SensorType
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.*
import ixlavik.fitting.*
import ixlavik.ui.*
import kotlin.math.*
import kotlinx.coroutines.launch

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
    /**
     * A ship without the attribute counts as unresisted, like a virtual target.
     */
    override val ecmResistance get() = fit.ship.valueOf("ecmResistance") ?: 1.0
}

@Composable
fun <T : GraphSource> rememberSaveableListOfGraphSources(): SnapshotStateList<T> = remember { mutableStateListOf() }

/** Fits, starting with [initialFitHandle]'s when given. */
@Composable
fun rememberSaveableListOfGraphSources(initialFitHandle: FitHandle?): SnapshotStateList<GraphFit> {
    val list = rememberSaveableListOfGraphSources<GraphFit>()
    LaunchedEffect(initialFitHandle) {
        if (initialFitHandle != null && list.isEmpty())
            // The list is empty here, so the first palette colour is free and `!!` holds. The
            // effect adds nothing once the list has fits.
            list += GraphFit(initialFitHandle, IxlavikContext.fits.engineFitOf(initialFitHandle), list.nextGraphSourceColor()!!)
    }
    return list
}

/**
 * With six colours, nextGraphSourceColor returns null once six differently coloured sources are
 * listed.
 */
private val graphSourceColors = listOf(0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1).map(::Color)

/** The first palette colour no source in the list has; null when all are taken. */
fun List<GraphSource>.nextGraphSourceColor(): Color? = graphSourceColors.firstOrNull { color -> none { it.color == color } }

/** A graph above the editor of its parameters. */
@Composable
fun GraphPaneScaffold(graph: @Composable (Modifier) -> Unit, paramsEditor: @Composable (Modifier) -> Unit) {
    Column(Modifier.fillMaxSize().padding(IxlavikTheme.spacing.medium), Arrangement.spacedBy(IxlavikTheme.spacing.large)) {
        // The graph takes all the height the editor leaves.
        graph(Modifier.fillMaxWidth().weight(1f))
        paramsEditor(Modifier.fillMaxWidth().height(IntrinsicSize.Min))
    }
}

/** An effect's value from an attacker's modules and drones at a distance (m). */
fun interface CumulativeEffectComputation {
    fun compute(modules: List<Module>, drones: List<DroneGroup>, distance: Double): Double
}

private const val SAMPLES = 100

/**
 * The largest distance shown (beyond the farthest optimal plus falloff of the attackers' active, filtered modules
 * and drones) and, for each attacker and target pair, its colour and its values at `SAMPLES + 1` even distances
 * from 0 to that distance. [computation]'s first two arguments (extra data of either side) are null here.
 */
internal fun <T : GraphSource, X> remoteEffectLines(
    attackers: List<GraphFit>,
    targets: List<T>,
    moduleFilter: (Module) -> Boolean,
    droneFilter: (DroneGroup) -> Boolean,
    includeDrones: Boolean,
    computation: (X?, X?, GraphFit, T) -> CumulativeEffectComputation,
): Pair<Double, List<Pair<Color, List<Double>>>> {
    // Only modules at least ACTIVE count, and drones only with includeDrones.
    val effectors = attackers.associateWith { attacker ->
        attacker.fit.modules.all.filter { it.state >= Module.State.ACTIVE && moduleFilter(it) } to
            if (includeDrones) attacker.fit.drones.active.filter(droneFilter) else emptyList()
    }
    // A missing optimal or falloff counts as 0.
    val reach = effectors.values.flatMap { (modules, drones) -> modules + drones }
        .maxOfOrNull { (it.optimalRange?.value ?: 0.0) + (it.falloffRange?.value ?: 0.0) } ?: 0.0
    // At least 10 km is shown. A reach of 20,000 m gives 30,000 m, and no modules or drones give
    // 10,000 m. This also keeps x() from dividing by zero.
    val maxDistance = (reach * 1.5).coerceAtLeast(10_000.0)
    return maxDistance to effectors.flatMap { (attacker, items) ->
        targets.map { target ->
            val computed = computation(null, null, attacker, target)
            // Several attackers are told apart by their colours, else the targets are
            (if (attackers.size > 1) attacker.color else target.color) to
                List(SAMPLES + 1) { computed.compute(items.first, items.second, maxDistance * it / SAMPLES) }
        }
    }
}

/** Multiples of a round step (1, 2 or 5 × 10ⁿ) from 0 up to [max]. */
private fun ticks(max: Double): List<Double> {
    // The step is the first of 1, 2, 5 or 10 × magnitude reaching max / 8, so there are at most
    // nine ticks. For max = 1000: max / 8 = 125, magnitude = 100, step = 200, ticks 0, 200, …,
    // 1000.
    val magnitude = 10.0.pow(floor(log10(max / 8)))
    // Since max / 8 lies in [magnitude, 10 × magnitude), the 10 always matches.
    val step = listOf(1, 2, 5, 10).first { it * magnitude >= max / 8 } * magnitude
    // toInt truncates, so the last tick never passes max.
    return (0..(max / step).toInt()).map { it * step }
}

/** For each pair of [remoteEffectLines], a line of its values (up to [yAxisMax]) over the distance in km. */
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
    val textMeasurer = rememberTextMeasurer()
    val style = IxlavikTheme.textStyles.small
    // Computed while drawing, so changes to the fits only redraw the graph
    Canvas(modifier) {
        val (maxDistance, lines) = remoteEffectLines(attackers, targets, moduleFilter, droneFilter, includeDrones, computation)
        // The margins leave room for the value labels on the left and the km labels below.
        val left = 48.dp.toPx()
        val right = size.width - 24.dp.toPx()
        val bottom = size.height - 20.dp.toPx()
        // Maps 0..maxDistance onto the plot from left to right.
        fun x(distance: Double) = left + (right - left) * (distance / maxDistance).toFloat()
        // 0 lands on the bottom axis and yAxisMax lands 8 dp below the top; larger values are
        // drawn above that.
        fun y(value: Double) = bottom - (bottom - 8.dp.toPx()) * (value / yAxisMax).toFloat()
        // A grid line from [from] to [to], labelled with [text] placed before [from] by [align] × its size
        fun gridLine(from: Offset, to: Offset, text: String, align: Offset) {
            drawLine(Color.LightGray, from, to)
            val layout = textMeasurer.measure(text, style)
            // With align (1.1, 0.5) the label ends a tenth of its width before the line and is
            // centred on it. With (0.5, -0.3) it is centred below the line, 30% of its height
            // down.
            drawText(layout, topLeft = from - Offset(layout.size.width * align.x, layout.size.height * align.y))
        }
        for (v in ticks(yAxisMax)) gridLine(Offset(left, y(v)), Offset(right, y(v)), yAxisTickToString(v), Offset(1.1f, 0.5f))
        // The ticks are rounded in km, then mapped back to metres.
        for (km in ticks(maxDistance / 1000))
            gridLine(Offset(x(km * 1000), bottom), Offset(x(km * 1000), y(yAxisMax)), "${km.toDecimalWithPrecisionAtMost(1)} km", Offset(0.5f, -0.3f))
        for ((color, values) in lines)
            // Polygon mode joins consecutive points into one line.
            drawPoints(values.mapIndexed { i, v -> Offset(x(maxDistance * i / SAMPLES), y(v)) }, PointMode.Polygon, color, 2.dp.toPx())
    }
}

/**
 * [sources] under [title], each with its colour, name, [infoCells] and a remove button; while [nextColor] is given,
 * a field adds a saved fit in that colour to [mutableSources].
 */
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
    Column(modifier) {
        Text(title, style = IxlavikTheme.textStyles.mediumHeading)
        // The swatch, name, info and remove columns, in order; the info cells start at column 2.
        SimpleGrid(listOf(20.dp, Dp.Unspecified) + infoColumnWidths + 32.dp) {
            for (source in sources) row {
                cell(0) { Box(Modifier.size(12.dp).background(source.color)) }
                cell(1) { Text(source.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                infoCells(source, 2)
                cell(2 + infoColumnWidths.size) {
                    // Compares by identity, so only this entry is removed.
                    IconButton({ mutableSources.removeAll { it === source } }, Modifier.size(28.dp)) { Icons.Remove() }
                }
            }
        }
        // Once every palette colour is taken, no fit can be added.
        if (nextColor == null) return@Column
        val scope = rememberCoroutineScope()
        // A new field, empty, once a fit is added
        key(sources.size) {
            AutoSuggestTextField(
                items = IxlavikContext::queryFits,
                getItemString = FitHandle::name,
                onTextChosen = { },
                onSuggestionChosen = { handle, _ ->
                    scope.launch { mutableSources += GraphFit(handle, IxlavikContext.fits.engineFitOf(handle), nextColor) }
                },
                modifier = Modifier.fillMaxWidth(),
                suggestedItem = { Text("${it.name} (${it.shortName})") },
                textFieldProvider = object : AutoSuggestTextFieldProvider {
                    @Composable
                    override fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier) =
                        IxlavikTheme.OutlinedTextField(value, onValueChange, modifier, label = { Text("Add saved fit") }, singleLine = true)
                },
            )
        }
    }
}

/** The "Graphs" window, while open; the main window's fit is its first jamming fit. */
@Composable
fun GraphsWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    SimpleSavedWindow(windowManager.graphsWindowState, windowManager::closeGraphsWindow, "Graphs", IxlavikTheme.sizes.graphsWindowDefaultSize) {
        EcmEffectivenessGraphPane(windowManager.fitHandleInMainWindow)
    }
}
