package ixlavik.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import eve.data.EveItemType
import eve.data.MarketGroup

class MarketTreeGroupItem(val marketGroup: MarketGroup)

@Composable
fun MarketTree(
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
    isMarketTypeIncluded: (EveItemType) -> Boolean,
    filterApplied: Boolean,
    modifier: Modifier,
) {
}

@Composable
fun marketTreeWindowContentDetail(item: MarketTreeGroupItem?) {
}
