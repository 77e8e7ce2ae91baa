package compose.widgets

import androidx.compose.foundation.layout.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** The rows of a [SimpleGrid]. */
interface GridScope {
    /** The cells of one row. */
    interface GridRowScope {
        /** A cell of column [index]; a row's cells must be added in column order. */
        @Composable
        fun cell(index: Int, alignment: Alignment = Alignment.CenterStart, content: @Composable () -> Unit)
    }

    /**
     * A row that leaves out a fixed-width cell leaves no gap, so its later cells shift left out of
     * their columns.
     */
    @Composable
    fun row(modifier: Modifier = Modifier, content: @Composable GridRowScope.() -> Unit)
}

/**
 * Rows stacked vertically whose cells line up in columns of [columnWidths]. A column of [Dp.Unspecified] width
 * takes an equal share of the remaining width.
 */
@Composable
fun SimpleGrid(columnWidths: List<Dp>, modifier: Modifier = Modifier, content: @Composable GridScope.() -> Unit) {
    val gridScope = object : GridScope {
        @Composable
        override fun row(modifier: Modifier, content: @Composable GridScope.GridRowScope.() -> Unit) {
            Row(modifier, verticalAlignment = Alignment.CenterVertically) {
                // Kept to call weight(), which exists only in RowScope, from within the cell
                // scope.
                val rowScope: RowScope = this
                object : GridScope.GridRowScope {
                    @Composable
                    override fun cell(index: Int, alignment: Alignment, content: @Composable () -> Unit) {
                        // An index past columnWidths throws.
                        val width = columnWidths[index]
                        val cellModifier = with(rowScope) {
                            // With widths [100.dp, Unspecified, Unspecified] in a 500 dp row, each
                            // unspecified column gets 200 dp.
                            if (width == Dp.Unspecified) Modifier.weight(1f) else Modifier.width(width)
                        }
                        Box(cellModifier, contentAlignment = alignment) { content() }
                    }
                }.content()
            }
        }
    }
    Column(modifier) { gridScope.content() }
}
