package com.allavel.launcher.features.modules

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.modules.install.InstalledModule
import com.allavel.launcher.features.modules.market.MarketVersion
import com.allavel.launcher.ui.shell.FeatureContext

internal suspend fun checkAllUpdates(
    installed: List<InstalledModule>,
    context: FeatureContext,
    checking: MutableState<Boolean>,
    manager: ModuleManager,
    updates: MutableState<Map<String, MarketVersion>>,
) {
    // Runs checkUpdates over the whole installed list with the trailing flag fixed to true.
    checkUpdates(installed, context, checking, manager, updates, true)
}
