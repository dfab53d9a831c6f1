package com.allavel.launcher.features.modules

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Pushed detail screen for a module. Its [key] is derived from the [slug], so each module's
 * detail page has its own key.
 */
class ModuleDetailDestination(val slug: String) : Destination {
    /**
     * The "module-detail:" prefix keeps these keys apart from module-page keys built from the same
     * string.
     */
    override val key: String = "module-detail:$slug"
    override val featureId: String = ModulesFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        ModuleDetailScreen(ctx = context, slug = slug)
    }
}
