/*
 * Builds a text field with a suggestion dropdown below it. Each edit sets the query, and an effect
 * keyed on the query runs the suspend suggester and moves the highlight back to the first row. The
 * key handler, the focus listener and the popup all read the same state, and they close or choose
 * through two local functions. The popup sits under the field at the field's measured width and
 * doesn't take focus, so keys keep going to the field, whose preview handler moves the highlight.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.*
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import compose.input.KeyShortcut
import compose.utils.highlightOnHover

/** Suggests items for a text; null means the text is no query at all (e.g. blank), so nothing is suggested. */
typealias AutoSuggest<T> = suspend (String) -> List<T>?

/** Draws the text field of an [AutoSuggestTextField]. */
interface AutoSuggestTextFieldProvider {
    // Implementations must apply the given modifier to the field they draw, since it carries the
    // size, focus and key handling that the dropdown relies on.
    @Composable
    fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier)
}

/** How the user chose a suggestion. */
enum class SuggestionChosenAction { CLICK, KEY }

/**
 * A text field with a dropdown of the [items] suggested for its text. Up/Down move the highlighted suggestion;
 * [onFinalAutoSuggestEntryKeys] or a click choose one: the text becomes its string, then [onTextChosen] and
 * [onSuggestionChosen] are called. Typing calls [onTextChosen] with the raw text. Escape closes the dropdown.
 * The dropdown doesn't take focus, so typing goes on in the field.
 */
@Composable
fun <T : Any> AutoSuggestTextField(
    items: AutoSuggest<T>,
    getItemString: (T) -> String,
    onTextChosen: (String) -> Unit,
    onSuggestionChosen: (T, SuggestionChosenAction) -> Unit = { _, _ -> },
    onFinalAutoSuggestEntryKeys: KeyShortcut = KeyShortcut.anyEnter(),
    modifier: Modifier = Modifier,
    suggestedItem: @Composable (T) -> Unit,
    suggestionsEmptyContent: (@Composable () -> Unit)? = null,
    dropdownModifier: (T) -> Modifier = { Modifier },
    textFieldProvider: AutoSuggestTextFieldProvider,
    initialText: String = "",
) {
    var text by remember { mutableStateOf(initialText) }
    // The text to query suggestions for; null when the dropdown is closed
    var query by remember { mutableStateOf<String?>(null) }
    // Null while closed; an empty list means the query found nothing, which shows
    // suggestionsEmptyContent if one is given.
    var suggestions by remember { mutableStateOf<List<T>?>(null) }
    var selectedIndex by remember { mutableStateOf(0) }
    // The query effect outlives recompositions, so it reads the latest suggester through this
    // state.
    val currentItems by rememberUpdatedState(items)
    val listState = rememberLazyListState()
    // Relaunches whenever the query changes and cancels a lookup still running for the old text; a
    // null query yields null suggestions.
    LaunchedEffect(query) {
        suggestions = query?.let { currentItems(it) }
        selectedIndex = 0
        listState.scrollToItem(0)
    }
    // Keeps the highlighted row in view as Up and Down move it, and scrolls only when rows are
    // shown.
    LaunchedEffect(selectedIndex) {
        if (suggestions?.isNotEmpty() == true) listState.animateScrollToItem(selectedIndex)
    }

    // Clearing the query also relaunches the lookup effect. Clearing suggestions here hides the
    // popup at once, without waiting for that effect.
    fun close() {
        query = null
        suggestions = null
    }

    // The text is set before onTextChosen runs, so that callback gets the item's string rather
    // than the typed text. The query isn't changed here, so choosing doesn't reopen the dropdown.
    fun choose(item: T, action: SuggestionChosenAction) {
        text = getItemString(item)
        close()
        onTextChosen(text)
        onSuggestionChosen(item, action)
    }

    // Height places the popup just below the field; width sizes the popup.
    var fieldSize by remember { mutableStateOf(IntSize.Zero) }
    Box {
        textFieldProvider.TextField(
            value = text,
            onValueChange = {
                text = it
                query = it
                onTextChosen(it)
            },
            modifier = modifier
                .onSizeChanged { fieldSize = it }
                .onFocusChanged { if (!it.hasFocus) close() }
                .onPreviewKeyEvent { event ->
                    val shown = suggestions
                    // Key-up events, and every key while the dropdown is closed, pass through to
                    // the field. Returning true below consumes the key before the field sees it.
                    if ((event.type != KeyEventType.KeyDown) || (shown == null)) return@onPreviewKeyEvent false
                    when {
                        // Clamped at both ends: with 3 rows, Down at index 2 stays at 2, and Up at
                        // 0 stays at 0.
                        event.key == Key.DirectionDown -> selectedIndex = minOf(selectedIndex + 1, shown.lastIndex)
                        event.key == Key.DirectionUp -> selectedIndex = maxOf(selectedIndex - 1, 0)
                        event.key == Key.Escape -> close()
                        // Applies only while at least one row is shown; otherwise Enter falls
                        // through to the field.
                        onFinalAutoSuggestEntryKeys.matches(event) && shown.isNotEmpty() ->
                            choose(shown[selectedIndex], SuggestionChosenAction.KEY)
                        else -> return@onPreviewKeyEvent false
                    }
                    true
                }
        )

        // There is no popup while the dropdown is closed. An empty result gets one only when there
        // is content to show for it.
        val shown = suggestions ?: return@Box
        if (shown.isEmpty() && (suggestionsEmptyContent == null)) return@Box
        // Non-focusable, so keyboard focus stays in the field; a dismiss request closes the
        // dropdown just as Escape does.
        Popup(
            offset = IntOffset(0, fieldSize.height),
            onDismissRequest = ::close,
            properties = PopupProperties(focusable = false),
        ) {
            // Converts pixels to dp so the dropdown is exactly as wide as the field.
            val width = with(LocalDensity.current) { fieldSize.width.toDp() }
            Surface(Modifier.width(width), elevation = 8.dp) {
                if (shown.isEmpty())
                    Box(Modifier.padding(8.dp)) { suggestionsEmptyContent?.invoke() }
                else LazyColumn(Modifier.heightIn(max = 300.dp), listState) {
                    // The rows share listState with the effects above, which reset it to the top
                    // on each new query and scroll it to the highlighted row.
                    itemsIndexed(shown) { index, item ->
                        val tint =
                            if (index == selectedIndex) MaterialTheme.colors.primary.copy(alpha = 0.15f) else Color.Transparent
                        // The caller's modifier comes first, then the selection and hover tints,
                        // then the click that chooses this item. Because the padding comes after
                        // clickable, the whole padded row responds to a click.
                        Box(
                            dropdownModifier(item)
                                .background(tint)
                                .highlightOnHover()
                                .clickable { choose(item, SuggestionChosenAction.CLICK) }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                                .testTag("AutoSuggestItem")
                        ) {
                            suggestedItem(item)
                        }
                    }
                }
            }
        }
    }
}
