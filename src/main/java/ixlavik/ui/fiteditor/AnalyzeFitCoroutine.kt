/*
 * Runs fit analysis as a coroutine body and publishes the warnings, gathered under the optional
 * tournament rules, into shared Compose state as a Result.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ixlavik.fitting.Fit
import ixlavik.tournaments.TournamentRules

internal class AnalyzeFitCoroutine(
  private val result: MutableState<FitAnalysis>,
  private val fit: Fit,
  private val tournamentRules: TournamentRules?,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    result.value = FitAnalysis.Result(warnings(fit, scope, tournamentRules))
  }
}
