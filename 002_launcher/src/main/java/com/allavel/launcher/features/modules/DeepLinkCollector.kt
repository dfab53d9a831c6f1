package com.allavel.launcher.features.modules

import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Opens the detail screen for a pending deep link and clears it via [ModuleManager.consumeDeepLink].
 */
internal class DeepLinkCollector(
    private val manager: ModuleManager,
    private val context: FeatureContext,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null means no link is pending, so nothing is consumed or opened.
        val slug = value ?: return
        // Cleared before the push, so the link stays consumed even if navigation throws.
        manager.consumeDeepLink()
        context.navigator.push(ModuleDetailDestination(slug))
    }
}
