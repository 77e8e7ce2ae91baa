/*
 * Shows the market groups as an expandable tree and lists the items of a chosen leaf group. On
 * every recomposition, MarketTree flattens the tree into rows of (group, depth), starting from the
 * groups with no parent and descending into a group only when the filter is on or the group is in
 * the expanded set. Clicking a non-leaf row adds it to that set or removes it, and the tree is
 * rebuilt. Clicking a leaf row records it as selected, which highlights it, and passes it to the
 * callback.
 */
package ixlavik.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

/** A market group chosen in the tree. */
class MarketTreeGroupItem(val marketGroup: MarketGroup)

/**
 * The market groups as an expandable tree. With [filterApplied], only the groups holding an item
 * for which [isMarketTypeIncluded] is true are shown, all expanded. Clicking a leaf group selects it.
 */
@Composable
fun MarketTree(
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
    isMarketTypeIncluded: (EveItemType) -> Boolean,
    filterApplied: Boolean,
    modifier: Modifier,
) {
    /**
     * Computed once and kept across recompositions; every row in the tree descends from one of
     * these parentless groups.
     */
    val roots = remember { IxlavikContext.eveData.marketGroups.values.filter { it.parent == null } }
    /**
     * The filtered path ignores this set, so groups opened by hand are still open when the filter
     * is turned off again.
     */
    val expanded = remember { mutableStateSetOf<MarketGroup>() }
    var selected: MarketGroup? by remember { mutableStateOf(null) }
    /**
     * A group is included if any of its own types passes or any descendant's does, so a group with
     * no types of its own still shows when one of its grandchildren holds a matching item. The
     * check walks the whole subtree each time it is called.
     */
    fun MarketGroup.isIncluded(): Boolean = types.any(isMarketTypeIncluded) || children.any { it.isIncluded() }
    // The visible groups, in tree order, with their depth
    val rows = buildList {
        fun add(group: MarketGroup, depth: Int) {
            // An excluded group is dropped together with its subtree, which is correct because
            // none of its children can be included either.
            if (filterApplied && !group.isIncluded()) return
            add(group to depth)
            // While filtering, every included group is descended into, so the tree shows fully
            // expanded whatever the expanded set holds.
            if (filterApplied || group in expanded) group.children.forEach { add(it, depth + 1) }
        }
        // Depth grows by one per level: a root is 0 and its grandchild is 2, which indents the
        // grandchild by twice the large spacing.
        roots.forEach { add(it, 0) }
    }
    LazyColumn(modifier) {
        items(rows) { (group, depth) ->
            Row(
                Modifier.fillMaxWidth()
                    .background(if (group == selected) IxlavikTheme.colors.base().selectedBackground else Color.Transparent)
                    .clickable {
                        // Leaves are selected; other groups toggle, because remove returns false
                        // when the group was not yet expanded.
                        if (group.isLeaf) {
                            selected = group
                            onLeafMarketGroupSelected(MarketTreeGroupItem(group))
                        } else if (!expanded.remove(group)) expanded.add(group)
                    }
                    .padding(start = IxlavikTheme.spacing.large * depth, top = IxlavikTheme.spacing.xxsmall, bottom = IxlavikTheme.spacing.xxsmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val iconModifier = Modifier.size(IxlavikTheme.sizes.itemIcon)
                // The empty box takes the place of the arrow, so the icons of leaf rows line up
                // with those of their expandable siblings.
                if (group.isLeaf) Box(iconModifier)
                else Icons.TreeListExpandCollapse(filterApplied || group in expanded, iconModifier)
                Icons.MarketGroup(group, iconModifier)
                Text(group.name, Modifier.padding(start = IxlavikTheme.spacing.xsmall))
            }
        }
    }
}

/** The items of the selected leaf group, or a prompt to select one. */
@Composable
fun marketTreeWindowContentDetail(item: MarketTreeGroupItem?) {
    // Nothing is selected yet, so a centred prompt is shown instead of an empty list.
    if (item == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Select a market group") }
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(IxlavikTheme.spacing.small)) {
        items(item.marketGroup.types) { type ->
            Row(Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall), verticalAlignment = Alignment.CenterVertically) {
                Icons.EveItemType(type, Modifier.size(IxlavikTheme.sizes.itemIcon))
                Text(type.name, Modifier.padding(start = IxlavikTheme.spacing.small))
            }
        }
    }
}
