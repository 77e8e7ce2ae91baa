/*
 * Turns a tournament composition into clipboard text, and turns such text back into a stored
 * composition. For export, clipboardText picks one of two layouts: a fixed-width table (ship names
 * padded into a column, costs right-aligned, a dash rule and a totals row) or template output
 * built by CompositionTemplateReplacements from the user's saved templates. In both layouts the
 * option flags set in the editor or dialog decide which rows and sections appear.
 * rememberCompositionExporter ties a CompositionExporter to the current clipboard, snackbar host
 * and coroutine scope. compositionFromClipboardText reads the table layout back by heuristics and
 * also accepts plain lists of ship names.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalClipboardManager
import eve.data.ShipType
import ixlavik.CompositionExportOptionSettings
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.StoredComposition.StoredCompositionShip
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog

/**
 * Preset that exports only the ship table: inactive ships, utilities and note are left out and
 * templates are off.
 */
internal val ExportCompositionOnly =
    CompositionExportOptionSettings(
        includeInactiveShips = false,
        includeUtilities = false,
        includeNote = false,
        useTemplates = false,
    )

private const val EmptySlotClipboardText = "Empty Slot"
/**
 * Matches a token written as $eftFit(...)$ and captures the text between the parentheses; the
 * ${'$'} pieces put literal dollar signs into the raw string, and the backslashes make the regex
 * treat them as characters, not as end anchors.
 */
internal val EftFitTokenRegex = """\${'$'}eftFit\((.*)\)\${'$'}""".toRegex()

@Composable
fun rememberCompositionExporter(): CompositionExporter {
    val clipboardManager = LocalClipboardManager.current
    val snackbarHost = LocalSnackbarHost.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on all three values, so a new clipboard, snackbar host or scope gives a new exporter
    // rather than one holding old references.
    val exporter = remember(clipboardManager, snackbarHost, coroutineScope) {
        CompositionExporter(clipboardManager, snackbarHost, coroutineScope)
    }
    // content() runs on every recomposition of the caller, inside the caller's composition.
    exporter.content()
    return exporter
}

@Composable
fun CompositionExportOptionsEditor(
    exportOptionSettings: CompositionExportOptionSettings,
    onExportOptionsChanged: (CompositionExportOptionSettings) -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each box reports a copy of the settings with one flag changed; the editor keeps no
        // state, so a box only shows a change once the caller passes the new settings back in.
        CheckboxedText(
            text = "Include Inactive Ships",
            checked = exportOptionSettings.includeInactiveShips,
            onCheckedChange = { onExportOptionsChanged(exportOptionSettings.copy(includeInactiveShips = it)) }
        )
        CheckboxedText(
            text = "Include Utilities",
            checked = exportOptionSettings.includeUtilities,
            onCheckedChange = { onExportOptionsChanged(exportOptionSettings.copy(includeUtilities = it)) }
        )
        CheckboxedText(
            text = "Include Notes",
            checked = exportOptionSettings.includeNote,
            onCheckedChange = { onExportOptionsChanged(exportOptionSettings.copy(includeNote = it)) }
        )
        CheckboxedText(
            text = "Use Templates",
            checked = exportOptionSettings.useTemplates,
            onCheckedChange = { onExportOptionsChanged(exportOptionSettings.copy(useTemplates = it)) }
        )
    }
}

@Composable
internal fun CompositionExportOptionsDialog(
    exportOptionSettings: CompositionExportOptionSettings,
    onExportOptionsChanged: (CompositionExportOptionSettings) -> Unit,
    onDismiss: () -> Unit,
    confirmText: String,
    onConfirm: (CompositionExportOptionSettings) -> Unit,
) {
    InnerDialog(
        title = "Options:",
        confirmText = confirmText,
        onConfirmRequest = { onConfirm(exportOptionSettings) },
        onDismissRequest = onDismiss,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        CompositionExportOptionsEditor(
            exportOptionSettings = exportOptionSettings,
            onExportOptionsChanged = onExportOptionsChanged,
        )
    }
}

/**
 * Templates are read from the global settings each time this is called, so edits to them apply to
 * the next export.
 */
internal suspend fun Composition.clipboardText(options: CompositionExportOptionSettings): String =
    if (options.useTemplates) {
        clipboardTextWithTemplates(options, IxlavikContext.settings.compositionExportTemplates)
    } else {
        clipboardTextStandard(options)
    }

private suspend fun Composition.clipboardTextStandard(
    options: CompositionExportOptionSettings,
): String {
    // Costs are read below by the same index as ships, so this list must hold one entry per slot,
    // empty slots included.
    val shipsCosts =
        tournament.rules.shipsCost(this)

    // The count covers only active, non-empty slots.
    val shipCount =
        ships.count { it != null && it.active }
    val shipCountText = "$shipCount ships"
    val totalShipCostsText = shipsCosts.sum().toString()

    // The +/- marker column appears only when at least one inactive ship will actually be printed.
    val showActiveColumn = options.includeInactiveShips && ships.any { it != null && !it.active }

    // An empty slot counts as the width of its "Empty Slot" label.
    val maxNameLength =
        ships.maxOf { it?.shipType?.name?.length ?: EmptySlotClipboardText.length }
    // Example: the longest name is "Empty Slot" (10) and the count text is "3 ships" (7), so the
    // column is 1 + 10 = 11; the extra 1 leaves at least one space after every name.
    val shipNameColLength = 1 + maxNameLength.coerceAtLeast(shipCountText.length)
    val maxCostLength = shipsCosts.maxOf { it.toString().length }
    // Example: costs 12 and 7 with total "19" give 1 + 2 = 3, so each cost is right-aligned in 3
    // characters.
    val shipCostColLength = 1 + maxCostLength.coerceAtLeast(totalShipCostsText.length)

    return buildString {
        appendLine(name)

        for ((index, ship) in ships.withIndex()) {
            if (ship == null) {
                // Two spaces stand in for the "+ " or "- " marker so the label lines up with the
                // ship rows.
                if (showActiveColumn) append("  ")
                append(EmptySlotClipboardText)
                appendLine()
                continue
            }

            if (!ship.active && !options.includeInactiveShips) continue

            val shipName = ship.shipType.name
            val shipCostText = shipsCosts[index].toString()

            if (showActiveColumn) {
                append(if (ship.active) "+ " else "- ")
            }
            append(shipName)
            append("".padEnd(shipNameColLength - shipName.length))
            // Inactive rows get no cost, which matches their absence from the ship count.
            if (ship.active) {
                append("".padStart(shipCostColLength - shipCostText.length))
                append(shipCostText)
            }
            appendLine()
        }

        // The rule spans marker + name + cost columns, e.g. 0 + 11 + 3 = 14 dashes; the importer
        // recognizes this layout by an all-dash line longer than 5.
        append("".padEnd((if (showActiveColumn) 2 else 0) + shipNameColLength + shipCostColLength, '-'))
        appendLine()
        if (showActiveColumn) append("  ")
        append(shipCountText)
        // Because of the +1 in the column width, at least one space follows the count text, so
        // this row contains " ships ", which the importer also looks for.
        append("".padEnd(shipNameColLength - shipCountText.length))
        append("".padStart(shipCostColLength - totalShipCostsText.length))
        append(totalShipCostsText)

        // A blank line, then one "2x Name: summary" line per utility.
        if (options.includeUtilities) {
            appendLine()
            appendLine()
            for (line in utilitiesSummaryLines()) {
                appendLine("${line.count}x ${line.name}: ${line.summary}")
            }
        }

        // The note comes last and gets no trailing newline.
        if (options.includeNote && note.isNotEmpty()) {
            appendLine()
            appendLine()
            appendLine("Notes:")
            append(note)
        }
    }
}

/**
 * Tokens are written as $token$ (for example "$name$"), and every occurrence is replaced.
 */
internal fun String.replaceTemplateToken(token: String, replacement: String) =
    replace("\$${token}$", replacement)

private suspend fun Composition.clipboardTextWithTemplates(
    options: CompositionExportOptionSettings,
    templatesSettings: CompositionExportTemplatesSettings,
): String {
    val replacements = CompositionTemplateReplacements(this, templatesSettings)

    return buildString {
        append(replacements.title())

        // Works on a copy with empty slots dropped, so template output never shows empty slots.
        val shipsCopy = ships.filterNotNull().toMutableList()
        while (shipsCopy.isNotEmpty()) {
            val ship = shipsCopy.first()

            // Removes only this ship; identical active ships are still grouped later.
            if (!ship.active && !options.includeInactiveShips) {
                shipsCopy.removeFirst()
                continue
            }

            // Groups matching ships from anywhere in the remaining list, not just neighbours, and
            // the group includes the first ship itself. Example: Rifter, Slasher, Rifter with the
            // same fit and state gives one Rifter entry with count 2, then Slasher.
            val identicalShips = shipsCopy.filterTo(ArrayList()) {
                it.shipType == ship.shipType &&
                        it.fitId == ship.fitId &&
                        it.active == ship.active
            }

            append(replacements.ship(ship, identicalShips.size))

            // The group always holds at least the first ship, so every pass shrinks the list and
            // the loop ends.
            shipsCopy.removeAll(identicalShips)
        }

        // Computed even when utilities are off; it is printed only when they are requested and the
        // list is non-empty.
        val utilitySummaries = utilitiesSummaryLines()
        if (options.includeUtilities && utilitySummaries.isNotEmpty()) {
            append("\n")
            for (line in utilitySummaries) {
                append(replacements.utilityLine(line))
            }
        }

        if (options.includeNote && note.isNotEmpty()) {
            append("\n")
            append(replacements.note())
        }
    }
}

/**
 * Returns null for blank text, or when no ship and no empty-slot line is recognized.
 */
fun compositionFromClipboardText(text: String): StoredComposition? {
    val lines = text.lines().filter { it.isNotBlank() }

    if (lines.isEmpty()) return null

    // heuristic: check if this looks like ixlavik exported format
    val isIxlavikFormat =
        lines.any { it.length > 5 && it.all { c -> c == '-' } } &&
                lines.any { it.contains(" ships ") }
    // In the table layout the first non-blank line is the name, and it is taken from the same
    // iterator, so the ship loop starts after it.
    val linesIterator = lines.iterator()

    val name = if (isIxlavikFormat) linesIterator.next() else "Pasted Composition"
    val ships = mutableListOf<StoredCompositionShip?>()

    for (line in linesIterator) {
        // Stops at the dash rule, so the totals row, utilities and notes are never read as ships.
        if (isIxlavikFormat && line.all { it == '-' }) break

        var unparsedText = line

        // Line marks an empty slot
        if (unparsedText.trim() == EmptySlotClipboardText) {
            // Compositions have null as an empty slot marker
            ships.add(null)
        }

        // Markers are read only in the table layout; an unmarked line counts as active, and only
        // "- " makes a ship inactive.
        val isActive: Boolean
        if (isIxlavikFormat) {
            val plusMarker = unparsedText.startsWith("+ ")
            val minusMarker = unparsedText.startsWith("- ")

            if (plusMarker || minusMarker) {
                unparsedText = unparsedText.substring(2)
            }

            isActive = !minusMarker
        } else {
            isActive = true
        }

        // Drop the trailing cost column, if any
        unparsedText = unparsedText.trimEnd { it.isDigit() || it.isWhitespace() }

        var shipType: ShipType?

        // Drop words from the end until the text names a ship type
        do {
            // Example: "Rifter extra words" tries the full text, then "Rifter extra", then
            // "Rifter"; a line with no matching prefix adds nothing.
            shipType = IxlavikContext.eveData.shipTypeOrNull(unparsedText)
            unparsedText = unparsedText.trimEnd { !it.isWhitespace() }.trimEnd()
        } while (shipType == null && unparsedText.isNotEmpty())

        if (shipType != null) {
            // Imported ships carry only the type and active flag; the second argument is left
            // null.
            ships.add(
                StoredCompositionShip(
                    shipType.itemId,
                    null,
                    isActive,
                )
            )
        }
    }

    return if (ships.isEmpty()) {
        null
    } else {
        StoredComposition(
            name = name,
            ships = ships,
        )
    }
}
