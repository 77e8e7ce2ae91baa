package ixlavik.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AppearanceSettingsPane() {
}

@Composable
fun FitExportOptionsSettingsPane() {
}

@Composable
fun SkillSetsSettingsPane() {
}

@Composable
fun TournamentsSettingsPane() {
}

@Composable
fun AboutPane() {
}

fun isScaleFactorTextValid(scaleFactorText: MutableState<String>): Boolean = scaleFactorText.value.toDoubleOrNull() != null

fun applyScaleFactor(scaleFactorText: MutableState<String>) {
}

@Composable
fun SettingsWindow() {
}
