package ixlavik

import compose.widgets.AutoSuggest
import eve.data.EveData
import eve.data.EveItemType
import ixlavik.fitting.Fit
import ixlavik.fitting.SkillSet
import ixlavik.tournaments.Tournaments
import ixlavik.ui.fiteditor.FitEditorSavedState
import java.io.File
import kotlinx.serialization.json.Json

/** Suggests the items whose name holds every word of the text, in any order and case; null for blank text. */
fun <T : EveItemType> autoSuggestOf(items: () -> List<T>): AutoSuggest<T> = { text ->
    val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) null else items().filter { item -> words.all { item.name.contains(it, ignoreCase = true) } }
}

/** The program's state: the EVE data, the settings and the saved fits, loaded from a data folder. */
object IxlavikContext {
    /**
     * Same settings as FitStorage: unknown keys skipped, defaults written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    lateinit var dataDir: File
        private set
    /**
     * Loaded on first use; load() already needs it when it builds FitStorage.
     */
    val eveData: EveData by lazy { EveData.load() }
    /**
     * These lateinit values throw until load() has run.
     */
    lateinit var settings: IxlavikSettings
        private set
    lateinit var fits: FitStorage
        private set
    lateinit var tournaments: Tournaments
        private set
    private val fitEditorStates = mutableMapOf<Fit, FitEditorSavedState>()

    object AutoSuggests {
        val shipTypes = autoSuggestOf { IxlavikContext.eveData.shipTypes }
        val allMarketItems = autoSuggestOf { IxlavikContext.eveData.types.filter { it.marketGroup != null } }
    }

    val autoSuggest = AutoSuggests

    /** The skill set that fits are computed with. */
    val defaultSkillSet: SkillSet get() = SkillSet.builtIn.firstOrNull { it.name == settings.defaultSkillSetName.value } ?: SkillSet.ALL_V

    /** Loads the settings and saved fits from [dir] (created if missing). */
    fun load(dir: File) {
        dataDir = dir.apply { mkdirs() }
        val settingsFile = File(dir, "settings.json")
        settings = if (settingsFile.exists()) json.decodeFromString(settingsFile.readText()) else IxlavikSettings()
        // The skill set is passed as a function, so a changed default applies to fits built later.
        fits = FitStorage(File(dir, "fits.json"), eveData) { defaultSkillSet }
        tournaments = Tournaments(File(dir, "compositions"))
        // States are keyed by Fit instance; fits from an earlier load are never shown again.
        fitEditorStates.clear()
    }

    /**
     * Writes only the settings; fits save themselves on each change.
     */
    fun saveSettings() = File(dataDir, "settings.json").writeText(json.encodeToString(settings))

    /** The saved fits whose name or ship name contains [text]; all of them for blank text. */
    suspend fun queryFits(text: String): List<FitHandle> = fits.handles.filter {
        // The text is trimmed before matching, so " rifter " matches the same as "rifter".
        text.isBlank() || it.name.contains(text.trim(), ignoreCase = true) ||
            eveData.shipType(it.shipTypeId).name.contains(text.trim(), ignoreCase = true)
    }

    /** The fit editor's state (e.g. its selection) for [fit], kept while the program runs. */
    fun fitEditorSavedFitStateFor(fit: Fit): FitEditorSavedState = fitEditorStates.getOrPut(fit) { FitEditorSavedState() }
}
