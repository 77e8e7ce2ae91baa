/*
 * Requests keyboard focus on the ship type field when run as a coroutine body.
 */
package ixlavik.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class RequestShipTypeFocus(
  private val shipTypeFocusRequester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    shipTypeFocusRequester.requestFocus()
  }
}
