package com.allavel.launcher.features.modules

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.modules.market.MarketModule
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.motionItem

@Composable
internal fun LazyGridItemScope.MarketGridItem(
    items: List<MarketModule>,
    index: Int,
    context: FeatureContext,
    live: MutableState<Map<Long, Boolean>>,
) {
    val m = items[index]
    // An owner missing from the map counts as not live; only an explicit true marks the card live.
    val isLive = live.value[m.owner.id] == true
    // Tapping the card opens its detail screen by slug.
    MarketCard(context, m, isLive, modifier = motionItem()) { context.navigator.push(ModuleDetailDestination(m.slug)) }
}
