/*
 * Moves fits between the program and EFT text or EVE XML files. Pasted EFT text is read line by
 * line into an ImportedFit. That class looks each item name up in the type table, builds a
 * StoredFit and counts the names it can't place. Fit.toEft writes a fit back out in the same form.
 * FitOpener stores parsed fits and opens them in windows, and its dialogs and snackbar must be set
 * before importFromClipboard runs. FitCopier puts a fit's EFT text on the clipboard, while
 * rememberFitCopier shows its options dialog as long as withOptions is set.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import eve.data.*
import ixlavik.*
import ixlavik.fitting.*
import ixlavik.ui.widgets.*
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.w3c.dom.Element

/** Creates, imports and opens fits. */
class FitOpener(private val windowManager: IxlavikWindowManager) {
    // Set by the fit list
    lateinit var dialogs: StandardDialogs
    /**
     * Only importFromClipboard reads these two; calling it before they are set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var snackbar: SnackbarHostState

    /**
     * Stores the new fit first, then opens the handle the store returns.
     */
    suspend fun createNewFit(name: String, shipType: ShipType) = windowManager.openFitInMainWindow(IxlavikContext.fits.create(name, shipType))

    suspend fun importFromClipboard(clipboardManager: ClipboardManager) {
        // If the clipboard has no text, or no header naming a known ship, the error dialog ends
        // the call and nothing is stored.
        val fit = parseEft(clipboardManager.getText()?.text.orEmpty())
            ?: return dialogs.showErrorDialog("No fit in the clipboard")
        // The fit is stored before it is opened, so the window gets a stored handle; unknown items
        // are already left out of it.
        windowManager.openFitInMainWindow(IxlavikContext.fits.add(fit.storedFit))
        // Example: a paste with two unknown modules and one unknown charge reports 3.
        if (fit.skipped > 0) snackbar.showSnackbar("Skipped ${fit.skipped} unknown items")
    }

    /** Opens the fit in the main window, unless a secondary window shows it. */
    fun openFitPreferCurrentWindow(fitHandle: FitHandle) =
        windowManager.secondaryWindowOf(fitHandle)?.toFront() ?: windowManager.openFitInMainWindow(fitHandle)

    fun openFitInSecondaryWindow(fitHandle: FitHandle) = windowManager.openFitInSecondaryWindow(fitHandle)
}

/** A fit built from item names; [skipped] counts those it can't hold. */
class ImportedFit(val name: String, val shipType: ShipType) {
    /**
     * Rebuilt with copy on every add, so it always holds each item placed so far.
     */
    var storedFit = StoredFit(0, name, shipType.itemId)
    /**
     * Counts names that are not a known module, drone, implant, booster or subsystem type, plus
     * charge names that are not known charges.
     */
    var skipped = 0

    /**
     * Only drones use count; every other kind adds one entry whatever the count. Only modules use
     * chargeName and offline.
     */
    fun add(itemName: String, count: Int = 1, chargeName: String? = null, offline: Boolean = false) {
        val types = IxlavikContext.eveData.typeByName
        storedFit = with(storedFit) {
            // A module's index is the number of modules already in its slot type, so three low
            // modules get 0, 1 and 2. An unknown charge still adds the module, without a charge,
            // and counts as one skipped.
            when (val type = types[itemName]) {
                is ModuleType -> copy(modules = modules + StoredModule(
                    type.slot, modules.count { it.slot == type.slot }, type.itemId,
                    if (offline) Module.State.OFFLINE else Module.State.ACTIVE,
                    chargeName?.let { (types[it] as? ChargeType)?.itemId ?: null.also { skipped++ } },
                ))
                is DroneType -> copy(drones = drones + StoredDroneGroup(type.itemId, count, true))
                is ImplantType -> copy(implants = implants + StoredItem(type.itemId))
                is BoosterType -> copy(boosters = boosters + StoredItem(type.itemId))
                is SubsystemType -> copy(subsystems = subsystems + type.itemId)
                else -> also { skipped++ }
            }
        }
    }
}

/**
 * XML fittings are read into the same class as EFT text.
 */
typealias XmlFit = ImportedFit

/** The fit in EFT text, or null without a `[Ship, Name]` header of a known ship. */
fun parseEft(text: String): ImportedFit? {
    // Lines are trimmed and blank ones dropped, so the header is the first line with text.
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // Example: "[Rifter, My Fit]" gives ship "Rifter" and name " My Fit". The lazy first group
    // stops at the first comma, so any later commas stay in the name.
    val (ship, name) = Regex("""\[(.+?),(.+)]""").matchEntire(lines.firstOrNull() ?: "")?.destructured ?: return null
    // An unknown ship name also returns null, before any item is read.
    return ImportedFit(name.trim(), IxlavikContext.eveData.shipTypeOrNull(ship.trim()) ?: return null).apply {
        // Any later line starting with "[" is skipped rather than read as an item.
        for (line in lines.drop(1).filter { !it.startsWith("[") }) {
            // line is already trimmed, so item differs from line only when the " /OFFLINE" suffix
            // was removed; that difference is the offline flag below.
            val item = line.removeSuffix("/OFFLINE").trim()
            val counted = Regex("""(.+) x(\d+)""").matchEntire(item)?.groupValues
            // Any other line is read as "Module, Charge", where the charge part is optional and a
            // missing comma gives no charge.
            if (counted != null) add(counted[1], counted[2].toInt())
            else add(item.substringBefore(",").trim(), 1, item.substringAfter(",", "").trim().ifEmpty { null }, item != line)
        }
    }
}

/** The fit in EFT text, with the sections [options] include. */
fun Fit.toEft(name: String, options: FitExportOptionSettings = FitExportOptionSettings()): String {
    // Each section is a list of lines. Empty sections are left out, and the remaining ones are
    // separated by a blank line.
    val sections = mutableListOf<List<String>>()
    if (options.includeModules) {
        // Modules are written in low, medium, high, rig order, one section per slot type, with
        // empty slots skipped.
        listOf(ModuleSlotType.LOW, ModuleSlotType.MEDIUM, ModuleSlotType.HIGH, ModuleSlotType.RIG).mapTo(sections) { slot ->
            modules.slots(slot).filterNotNull().map {
                // Writes the name, then ", <charge>" if one is loaded, then " /OFFLINE", which is
                // the form parseEft reads back.
                it.type.name + (it.loadedCharge?.let { c -> ", ${c.type.name}" } ?: "") + (if (it.state == Module.State.OFFLINE) " /OFFLINE" else "")
            }
        }
        // Subsystems are written only when modules are included.
        sections += subsystems.map { it.type.name }
    }
    // Written as "<name> x<size>", which parseEft reads back as a drone count.
    if (options.includeDrones) sections += drones.all.map { "${it.type.name} x${it.size}" }
    if (options.includeImplants) sections += implants.map { it.type.name }
    if (options.includeBoosters) sections += boosters.map { it.type.name }
    // The header has the form parseEft matches, so copied text can be pasted back in. With no
    // sections, the text ends right after the header's newline.
    return "[${ship.type.name}, $name]\n" + sections.filter { it.isNotEmpty() }.joinToString("\n\n") { it.joinToString("\n") }
}

class FitCopier(private val clipboard: ClipboardManager, private val snackbar: SnackbarHostState, private val scope: CoroutineScope) {
    /**
     * copyWithOptions sets this, and the dialog's dismiss callback sets it back to null; while it
     * is non-null, rememberFitCopier shows the dialog for this fit.
     */
    var withOptions: FitHandle? by mutableStateOf(null)

    /**
     * Runs on the given scope and returns its Job at once. The clipboard is set before the
     * snackbar is shown.
     */
    fun copy(fitHandle: FitHandle, options: FitExportOptionSettings = FitExportOptionSettings()) = scope.launch {
        clipboard.setText(AnnotatedString(IxlavikContext.fits.engineFitOf(fitHandle).toEft(fitHandle.name, options)))
        snackbar.showSnackbar("Copied ${fitHandle.name}")
    }

    fun copyWithOptions(fitHandle: FitHandle) = run { withOptions = fitHandle }
}

/** Shows the dialog of [FitCopier.copyWithOptions] too. */
@Composable
fun rememberFitCopier(): FitCopier {
    val clipboard = LocalClipboardManager.current
    val snackbar = LocalSnackbarHost.current
    val scope = rememberCoroutineScope()
    // Keyed on clipboard and snackbar, so a new pair gives a new copier and drops any pending
    // withOptions; scope is not a key.
    val copier = remember(clipboard, snackbar) { FitCopier(clipboard, snackbar, scope) }
    copier.withOptions?.let { fitHandle ->
        val o = IxlavikContext.settings.fitExportOptions.value
        // Unkeyed remember, but the block leaves the composition whenever withOptions is null, so
        // each time the dialog reopens it starts again from the settings.
        val on = remember { mutableStateListOf(o.includeModules, o.includeDrones, o.includeImplants, o.includeBoosters) }
        InnerDialog("Copy ${fitHandle.name}", "Copy", { copier.withOptions = null }, {
            copier.copy(fitHandle, FitExportOptionSettings(on[0], on[1], on[2], on[3]))
        }) {
            // The labels follow the index order of on and of the constructor call above.
            listOf("Modules", "Drones", "Implants", "Boosters").forEachIndexed { i, text -> CheckboxedText(text, on[i], { on[i] = it }) }
        }
    }
    return copier
}

/**
 * getElementsByTagName matches descendants at any depth, not only direct children, and each match
 * is cast to Element.
 */
private fun Element.children(tag: String) = with(getElementsByTagName(tag)) { (0 until length).map { item(it) as Element } }

/** The fits of known ships in an EVE XML fittings file. */
fun readXmlFits(file: File): List<XmlFit> =
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement.children("fitting").mapNotNull { fitting ->
        val ship = fitting.children("shipType").firstOrNull()?.let { IxlavikContext.eveData.shipTypeOrNull(it.getAttribute("value")) }
        // A fitting with no shipType, or with an unknown ship, gives null and is dropped by
        // mapNotNull.
        ship?.let { ImportedFit(fitting.getAttribute("name"), it) }?.apply {
            // A missing or non-numeric qty counts as 1. Names go through ImportedFit.add, so
            // unknown hardware adds to skipped, and the type decides a module's slot.
            for (hardware in fitting.children("hardware")) add(hardware.getAttribute("type"), hardware.getAttribute("qty").toIntOrNull() ?: 1)
        }
    }

@Composable
fun ImportFitsFromXmlDialog(file: File, onSubmit: (List<XmlFit>) -> Unit, onDismiss: () -> Unit) {
    // The file is parsed once per file. Both a parse error and a file with no fits of known ships
    // become a failure, shown as the error text below.
    val fits = remember(file) { runCatching { readXmlFits(file).ifEmpty { error("no fits of known ships") } } }
    // On failure the list is empty, so no checkboxes appear and Import stays disabled.
    val all = fits.getOrDefault(emptyList())
    // Every fit starts checked.
    val checked = remember(fits) { all.toMutableStateList() }
    // Submits the checked fits in file order, not in the order they were checked.
    InnerDialog("Import fits from ${file.name}", "Import", onDismiss, { onSubmit(all.filter { it in checked }) }, confirmEnabled = checked.isNotEmpty()) {
        fits.onFailure { Text("Unreadable file: ${it.message}", color = IxlavikTheme.colors.base().errorContent) }
        Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
            for (fit in all) CheckboxedText("${fit.name} (${fit.shipType.name})", fit in checked, { if (it) checked += fit else checked -= fit })
        }
    }
}

suspend fun importXmlFits(xmlFits: List<XmlFit>, snackbarHostState: SnackbarHostState) {
    // Stores the fits in list order, then reports how many were given; items skipped inside them
    // are not reported here.
    xmlFits.forEach { IxlavikContext.fits.add(it.storedFit) }
    snackbarHostState.showSnackbar("Imported ${xmlFits.size} fits")
}
