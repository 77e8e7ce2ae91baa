package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ixlavik.fitting.Fit

@Composable
fun FitStats(fit: Fit, modifier: Modifier) {
}
