package ixlavik.ui.tournaments

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.tournaments.Composition
import ixlavik.tournaments.CompositionShip
import ixlavik.tournaments.UtilitySummaryLine
import kotlinx.coroutines.CoroutineScope

class CompositionExporter(
    private val clipboardManager: ClipboardManager,
    private val snackbarHost: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    fun content() {
    }
}

class CompositionTemplateReplacements(private val composition: Composition, private val templates: CompositionExportTemplatesSettings) {
    fun title(): String = templates.titleTemplate.replaceTemplateToken("name", composition.name)
    suspend fun ship(ship: CompositionShip, count: Int): String = ""
    fun utilityLine(line: UtilitySummaryLine): String = ""
    fun note(): String = templates.noteTemplate.replaceTemplateToken("note", composition.note)
}

@Composable
fun TournamentWindow() {
}
