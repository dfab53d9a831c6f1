/*
 * Gives a refresh entry point that forwards the installed modules, context, checking flag, manager
 * and updates map unchanged to checkUpdates.
 */
package com.allavel.launcher.features.modules

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.modules.install.InstalledModule
import com.allavel.launcher.features.modules.market.MarketVersion
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Returns whatever checkUpdates returns; the only difference from calling it directly is the fixed
 * trailing true.
 */
suspend fun refreshUpdates(
    installed: List<InstalledModule>,
    context: FeatureContext,
    checking: MutableState<Boolean>,
    manager: ModuleManager,
    updates: MutableState<Map<String, MarketVersion>>,
) = checkUpdates(installed, context, checking, manager, updates, true)
