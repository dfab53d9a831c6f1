package com.allavel.launcher.features.modules

import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the manager's deep-link flow and opens the matching detail
 * destination after consuming the pending link.
 */
internal class ModulesScreenDeepLinkCollector(
    private val manager: ModuleManager,
    private val context: FeatureContext,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null means no pending link: nothing is consumed or opened.
        if (value == null) return
        // Consumed before pushing, so the link is cleared even if navigation throws.
        manager.consumeDeepLink()
        context.navigator.push(ModuleDetailDestination(value) as Destination)
    }
}
