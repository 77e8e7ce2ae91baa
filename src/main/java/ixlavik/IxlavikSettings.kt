package ixlavik

import androidx.compose.runtime.*
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import eve.data.SensorType
import kotlinx.serialization.*
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Saves a MutableState as its value, so settings can be observed by the UI and still be stored. */
class MutableStateSerializer<T>(private val valueSerializer: KSerializer<T>) : KSerializer<MutableState<T>> {
    override val descriptor = valueSerializer.descriptor
    override fun serialize(encoder: Encoder, value: MutableState<T>) = valueSerializer.serialize(encoder, value.value)
    override fun deserialize(decoder: Decoder) = mutableStateOf(valueSerializer.deserialize(decoder))
}

typealias SavedState<T> = @Serializable(with = MutableStateSerializer::class) MutableState<T>

/** A window's saved place and size; null until the window has been shown. */
@Serializable
open class WindowSettings(var x: Float? = null, var y: Float? = null, var width: Float? = null, var height: Float? = null) {
    /** The state of the window while it is open. */
    @Transient
    internal var windowState: WindowState? = null
}

/** Which sections of a fit "Copy with options" includes by default. */
@Serializable
data class FitExportOptionSettings(
    val includeModules: Boolean = true,
    val includeDrones: Boolean = true,
    val includeImplants: Boolean = true,
    val includeBoosters: Boolean = true,
)

@Serializable
data class CompositionExportOptionSettings(
    val includeInactiveShips: Boolean = false,
    val includeUtilities: Boolean = true,
    val includeNote: Boolean = true,
    val useTemplates: Boolean = false,
)

/** Templates for exporting a composition; tokens are written `$name$`. */
@Serializable
data class CompositionExportTemplatesSettings(
    val titleTemplate: String = "\$name\$\n",
    val shipTemplate: String = "\$count\$x \$ship\$\n",
    val utilityTemplate: String = "\$count\$x \$utility\$: \$ships\$\n",
    val noteTemplate: String = "\$note\$\n",
)

@Serializable
class EcmGraphSettings(
    val showChanceToJam: SavedState<Boolean> = mutableStateOf(true),
    val includeDrones: SavedState<Boolean> = mutableStateOf(true),
    val virtualTargetSensorType: SavedState<SensorType> = mutableStateOf(SensorType.RADAR),
    val virtualTargetSensorStrength: SavedState<Double> = mutableStateOf(20.0),
)

@Serializable
class GraphsSettings(val ecm: EcmGraphSettings = EcmGraphSettings())

/** The program's settings, saved in the data folder between runs. */
@Serializable
class IxlavikSettings(
    val mainWindow: WindowSettings = WindowSettings(),
    val secondaryFitWindows: SavedState<List<FitWindowSettings>> = mutableStateOf(emptyList()),
    val marketWindow: WindowSettings = WindowSettings(),
    val marketWindowOpen: SavedState<Boolean> = mutableStateOf(false),
    val graphsWindow: WindowSettings = WindowSettings(),
    val tournamentWindow: WindowSettings = WindowSettings(),
    val settingsWindow: WindowSettings = WindowSettings(),
    val uiScaleFactor: SavedState<Double> = mutableStateOf(1.0),
    val defaultSkillSetName: SavedState<String> = mutableStateOf("All Skills V"),
    val fitExportOptions: SavedState<FitExportOptionSettings> = mutableStateOf(FitExportOptionSettings()),
    val tournamentName: SavedState<String?> = mutableStateOf(null),
    val useTournamentRules: SavedState<Boolean> = mutableStateOf(false),
    val compositionExportOptions: SavedState<CompositionExportOptionSettings> = mutableStateOf(CompositionExportOptionSettings()),
    private val compositionExportTemplatesState: SavedState<CompositionExportTemplatesSettings> = mutableStateOf(CompositionExportTemplatesSettings()),
    val graphs: GraphsSettings = GraphsSettings(),
) {
    var compositionExportTemplates by compositionExportTemplatesState

    /** The settings of a secondary window showing one fit. */
    @Serializable
    class FitWindowSettings(val fitId: Int) : WindowSettings() {
        fun requireFitHandle(): FitHandle = IxlavikContext.fits.handleById(fitId) ?: error("No fit with id $fitId")
    }
}
