package com.allavel.launcher.features.modules

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

class ModuleDetailDestination(val slug: String) : Destination {
    /**
     * The key includes the slug, so each module's detail page is a separate destination.
     */
    override val key = "module-detail:$slug"
    override val featureId = ModulesFeature.id
    @Composable
    override fun Content(context: FeatureContext) {
        ModuleDetailScreen(context, slug)
    }
}
