/*
 * Lists the settings panes in their display order. Each entry carries its label, its composable
 * content and whether it scrolls vertically, and toString returns the label.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.Composable

enum class SettingsPane(
    val displayName: String,
    val content: @Composable () -> Unit,
    val verticallyScrollable: Boolean = true,
) {
    Appearance("Appearance", { AppearanceSettingsPane() }),
    FitExportOptions("Fit Export", { FitExportOptionsSettingsPane() }),
    SkillSets("Skill Sets", { SkillSetsSettingsPane() }, verticallyScrollable = false),
    Tournaments("Tournaments", { TournamentsSettingsPane() }),
    About("About Ixlavik", { AboutPane() });

    override fun toString() = displayName

    companion object {
        /**
         * Computed on each access and returns Appearance, the first entry.
         */
        val default get() = entries.first()
    }
}
