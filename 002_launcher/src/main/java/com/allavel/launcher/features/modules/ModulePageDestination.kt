package com.allavel.launcher.features.modules

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** The full canvas of a module page. */
class ModulePageDestination(val moduleId: String) : Destination {
    /**
     * The key includes the module id, so each module's page is a separate destination.
     */
    override val key = "module-page:$moduleId"
    override val featureId = ModulesFeature.id

    @Composable
    override fun Content(context: FeatureContext) {
        ModulePageScreen(context, moduleId)
    }
}
