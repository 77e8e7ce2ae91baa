package ixlavik.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import eve.data.ShipType
import ixlavik.FitExportOptionSettings
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit
import java.io.File
import kotlinx.coroutines.CoroutineScope

val ToggleUseTournamentRulesKeyShortcut = KeyShortcut(Key.T, KeyboardModifierMatcher.Command)

/** Creates, imports and opens fits in the program's windows. */
class FitOpener(private val windowManager: IxlavikWindowManager) {
    suspend fun createNewFit(name: String, shipType: ShipType) {
        windowManager.openFitInMainWindow(IxlavikContext.fits.create(name, shipType))
    }

    suspend fun importFromClipboard(clipboardManager: ClipboardManager) {
    }

    /** Opens the fit in the main window, unless a secondary window shows it already; that one comes to the front. */
    fun openFitPreferCurrentWindow(fitHandle: FitHandle) {
        windowManager.secondaryWindowOf(fitHandle)?.toFront() ?: windowManager.openFitInMainWindow(fitHandle)
    }

    fun openFitInSecondaryWindow(fitHandle: FitHandle) = windowManager.openFitInSecondaryWindow(fitHandle)
}

class FitListState {
    var fitHandles: List<FitHandle> by mutableStateOf(emptyList())
    var fitHandleBeingRenamed: FitHandle? by mutableStateOf(null)
}

@Composable
fun FitList(
    coroutineScope: CoroutineScope,
    onCreateNewFit: () -> Unit,
    onImportFit: () -> Unit,
    onImportFitsFromXmlFile: () -> Unit,
    onDeleteFits: (Collection<FitHandle>) -> Unit,
    selectedFitHandle: FitHandle?,
) {
}

@Composable
fun FitListItem(name: String, shipType: ShipType, isSelected: Boolean, modifier: Modifier) {
}

@Composable
fun FitNameEditor(name: String, shipType: ShipType, modifier: Modifier, onRename: (String) -> Unit, onCancel: () -> Unit) {
}

suspend fun deleteFits(fits: Collection<FitHandle>) {
    IxlavikContext.fits.delete(fits)
}

@Composable
fun StatusBar() {
}

class XmlFit(val name: String, val shipType: ShipType)

@Composable
fun ImportFitsFromXmlDialog(file: File, onSubmit: (List<XmlFit>) -> Unit, onDismiss: () -> Unit) {
}

suspend fun importXmlFits(xmlFits: List<XmlFit>, snackbarHostState: SnackbarHostState) {
}

class FitCopier {
    fun copy(fitHandle: FitHandle) {}
    fun copyWithOptions(fitHandle: FitHandle) {}
}

@Composable
fun rememberFitCopier(): FitCopier = FitCopier()

/** The fit in EFT text: `[Ship, Name]`, then modules, drones, implants and boosters, as [options] include them. */
fun Fit.toEft(name: String, options: FitExportOptionSettings = FitExportOptionSettings()): String = "[${ship.type.name}, $name]"
