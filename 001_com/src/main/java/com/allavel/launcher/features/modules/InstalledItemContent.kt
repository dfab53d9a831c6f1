package com.allavel.launcher.features.modules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.allavel.launcher.features.modules.market.MarketVersion
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.motionItem

// Content of one entry in the installed-modules list.
class InstalledItemContent(
    private val items: List<InstalledRow>,
    private val context: FeatureContext,
    private val flow: InstallFlow,
    private val runtimes: State<Map<String, ModuleRuntime>>,
    private val updates: MutableState<Map<String, MarketVersion>>,
    private val settingsFor: MutableState<InstalledRow?>,
    private val uninstalling: MutableState<InstalledRow?>,
) {
    /**
     * index must lie within items. rt and update are null when no entry is keyed by row.id.
     */
    @Composable fun LazyItemScope.ItemContent(index: Int) {
        val row = items[index]
        val rt = runtimes.value[row.id]
        val update = updates.value[row.id]
        // Keyed on row so the lambdas keep their identity across recompositions and are rebuilt
        // only when the row changes.
        val settings = remember(row) { { settingsFor.value = row } }
        val uninstall = remember(row) { { uninstalling.value = row } }
        InstalledCard(context, row, rt, update, flow, settings, uninstall, motionItem())
    }
}
