package com.allavel.launcher.features.modules

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.allavel.launcher.features.modules.market.MarketModule
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.motionItem

/**
 * Body content emitted for one item of the Browse tab's lazy grid.
 * Reads the live state map to mark the module card.
 */
private class BrowseTabItemContent(
    private val items: List<MarketModule>,
    private val context: FeatureContext,
    private val liveDelegate: MutableState<Map<String, Boolean>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val module = items[index]
        // A missing entry counts as not installed, like false; the lookup is by owner id, not
        // slug.
        val isInstalled = liveDelegate.value[module.owner.id] == true
        val motionMod = scope.motionItem()
        // Keyed on context and module, so the click lambda is rebuilt only when either changes.
        val onAction = remember(context, module) {
            { context.navigator.push(ModuleDetailDestination(module.slug)) }
        }
        MarketCard(context = context, module = module, installed = isInstalled, modifier = motionMod, onAction = onAction)
    }
}
