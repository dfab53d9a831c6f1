/*
 * Renders one installed-module row: it picks the row at the given index, looks up its runtime and
 * pending update by id, and passes them to InstalledCard along with callbacks that store the row
 * for the settings and uninstall flows.
 */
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

@Composable
fun LazyItemScope.InstalledItem(
    index: Int,
    items: List<InstalledRow>,
    context: FeatureContext,
    flow: InstallFlow,
    runtimes: State<Map<String, ModuleRuntime>>,
    updates: MutableState<Map<String, MarketVersion>>,
    settingsFor: MutableState<String?>,
    uninstalling: MutableState<InstalledRow?>,
) {
    // Throws if index falls outside items.
    val row = items[index]
    // Each callback is remembered per row, so it is rebuilt only when the row changes.
    InstalledCard(
        context,
        row,
        runtimes.value[row.id],
        updates.value[row.id],
        flow,
        onOpenSettings = remember(row) { { settingsFor.value = row.id } },
        onUninstall = remember(row) { { uninstalling.value = row } },
        modifier = motionItem(),
    )
}
